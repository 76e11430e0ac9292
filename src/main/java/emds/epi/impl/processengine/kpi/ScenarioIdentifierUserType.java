/*
 * Maps a ScenarioIdentifier to one VARCHAR column holding its scenario string, and back when
 * reading. toColumn reduces identifiers and plain strings to the same string, so equality, hashing
 * and parameter binding treat both alike. Values are treated as immutable, so copies and cached
 * forms are the value itself.
 */
package emds.epi.impl.processengine.kpi;

import emds.epi.decl.basedata.ScenarioIdentifier;

import java.io.Serializable;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Objects;

import org.hibernate.engine.spi.SharedSessionContractImplementor;
import org.hibernate.usertype.UserType;

/**
 * Hibernate type of a {@link ScenarioIdentifier} kept as its scenario string (the scenario id
 * column of ProcessExecutionData). Query values may be given as identifiers or as scenario
 * strings.
 */
public class ScenarioIdentifierUserType implements UserType {

	/**
	 * A null value gives null; any value that is neither an identifier nor a String fails the
	 * cast.
	 */
	private static String toColumn(Object value) {
		return value instanceof ScenarioIdentifier ? ((ScenarioIdentifier) value).getScenario() : (String) value;
	}

	@Override
	public int[] sqlTypes() {
		return new int[] { Types.VARCHAR };
	}

	@Override
	public Class<ScenarioIdentifier> returnedClass() {
		return ScenarioIdentifier.class;
	}

	@Override
	public boolean equals(Object x, Object y) {
		// An identifier equals a string when its getScenario returns that string.
		return Objects.equals(toColumn(x), toColumn(y));
	}

	@Override
	public int hashCode(Object x) {
		return Objects.hashCode(toColumn(x));
	}

	@Override
	public Object nullSafeGet(ResultSet rs, String[] names, SharedSessionContractImplementor session, Object owner)
			throws SQLException {
		String scenario = rs.getString(names[0]);
		// SQL NULL stays null instead of becoming an identifier.
		return scenario == null ? null : new ScenarioIdentifier(scenario);
	}

	@Override
	public void nullSafeSet(PreparedStatement st, Object value, int index, SharedSessionContractImplementor session)
			throws SQLException {
		if (value == null) {
			st.setNull(index, Types.VARCHAR);
		} else {
			st.setString(index, toColumn(value));
		}
	}

	@Override
	public Object deepCopy(Object value) {
		return value;
	}

	@Override
	public boolean isMutable() {
		return false;
	}

	@Override
	public Serializable disassemble(Object value) {
		// The cached form is the value unchanged; a value that is not Serializable fails this
		// cast.
		return (Serializable) value;
	}

	@Override
	public Object assemble(Serializable cached, Object owner) {
		return cached;
	}

	@Override
	public Object replace(Object original, Object target, Object owner) {
		return original;
	}
}

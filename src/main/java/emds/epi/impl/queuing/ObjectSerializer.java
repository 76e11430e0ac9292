/*
 * Turns a Serializable object into a byte array with standard Java object serialization, and turns
 * such an array back into an object; any failure either way becomes a non-retryable
 * TechnicalException.
 */
package emds.epi.impl.queuing;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.impl.util.ResourceHelper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Turns the work items and timer jobs that survive a restart into bytes for the database and back.
 */
public final class ObjectSerializer {

	private ObjectSerializer() {
	}

	public static byte[] toBytes(Serializable object) throws TechnicalException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ObjectOutputStream objectOut = new ObjectOutputStream(out);
			objectOut.writeObject(object);
			// Closing flushes the stream's buffered data into out, so toByteArray must come after
			// it or the array may be incomplete.
			objectOut.close();
			return out.toByteArray();
		} catch (Exception e) {
			throw new TechnicalException("Failed to serialize " + object.getClass().getName(), e, false);
		}
	}

	public static Object fromBytes(byte[] data) throws TechnicalException {
		ObjectInputStream objectIn = null;
		try {
			objectIn = new ObjectInputStream(new ByteArrayInputStream(data));
			// Throws ClassNotFoundException when the stored class cannot be loaded. The catch
			// below turns that into a TechnicalException.
			return objectIn.readObject();
		} catch (Exception e) {
			throw new TechnicalException("Failed to deserialize a stored object", e, false);
		} finally {
			ResourceHelper.close(objectIn);
		}
	}
}

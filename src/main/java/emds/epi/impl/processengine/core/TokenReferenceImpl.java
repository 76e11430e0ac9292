/*
 * Holds a lightweight handle to one token of a process instance, which can be rebuilt later. The
 * process reference and token identifier locate the live token, while the revision, model
 * reference, volatility flag and reference timestamp travel with it. Handles are built either from
 * a live ProcessToken or from the string that getUniqueIdentifier produces, which
 * createFromUniqueIdentifier parses back. Equality and hashing rest only on the process reference
 * and token identifier. Resolving the token goes through the process reference on every call, so
 * no live token is kept.
 */
package emds.epi.impl.processengine.core;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.decl.modell.Reference;
import emds.epi.decl.modell.ReferenceFactory;
import emds.epi.decl.modell.process.ProcessModell;
import emds.epi.decl.server.processengine.ProcessInstance;
import emds.epi.decl.server.processengine.ProcessReference;
import emds.epi.decl.server.processengine.ProcessToken;
import emds.epi.decl.server.processengine.TokenReference;

import javax.xml.namespace.QName;

public class TokenReferenceImpl implements TokenReference {

  private static final long      serialVersionUID  = 1L;

  private ProcessReference       processReference;

  private String                 externalTokenReference;

  /**
   * Holds the revisionIdentifier given to the first constructor. getNanoTime and
   * getRevisionIdentifier both return it, and it forms the second segment of the unique
   * identifier.
   */
  private long                   nanoTime;

  private Reference<ProcessModell> processModell;

  private boolean                isVolatile;
  
  /**
   * Either supplied by the caller or parsed from the fourth identifier segment. It falls back to
   * the parse time when the identifier has only three segments.
   */
  private long                   referenceTimestamp;

  /**
   * Construct a TokenReference by the given token. <br>
   * 1. Get the processReference from the token <br>
   * 2. Get the tokenReference (identifier) from the token <br>
   * 3. Get the referenceTimestamp as parameter given <br>
   * 
   */
  public TokenReferenceImpl(ProcessToken token, long revisionIdentifier, long referenceTimestamp) {
    // The process reference is read from the token's instance, so the token must already belong to
    // an instance.
    ProcessInstance instance = token.getProcessInstance();

    processReference = instance.getProcessReference();
    externalTokenReference = token.getTokenIdentifier();

    nanoTime = revisionIdentifier;
    processModell = token.getProcessModellReference();

    isVolatile = token.isVolatile();

    this.referenceTimestamp = referenceTimestamp;
  }

  /**
   * Internal Constructor called by createFromUniqueIdentifier
   */
  public TokenReferenceImpl(ProcessReference processReference, String externalTokenReference, long nanoTime,
      Reference<ProcessModell> processModell, boolean isVolatile, long referenceTime) {

    this.processReference = processReference;
    this.externalTokenReference = externalTokenReference;
    this.nanoTime = nanoTime;
    this.processModell = processModell;
    this.isVolatile = isVolatile;

    referenceTimestamp = referenceTime;
  }

  public long getNanoTime() {
    return nanoTime;
  }

  @Override
  public ProcessToken getToken() throws EpiBaseException {

    // Resolves the live token anew on each call. A missing instance means the process is gone, and
    // the handle then yields null.
    ProcessInstance instance = processReference.getProcessInstance();
    if (instance == null) return null;

    return instance.getToken(externalTokenReference);
  }

  @Override
  public ProcessReference getProcessReference() {
    return processReference;
  }

  @Override
  public String getTokenIdentifier() {
    return externalTokenReference;
  }

  @Override
  public int hashCode() {
    // Uses only the process reference, which matches equals because equal handles share an equal
    // process reference. All tokens of one process land in the same bucket.
    return processReference.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if(obj instanceof TokenReferenceImpl == false) return false;
    TokenReferenceImpl equalObj = (TokenReferenceImpl) obj;

    // Only the token identifier and process reference are compared. Revision, model, volatility
    // and timestamp do not affect equality.
    if(externalTokenReference.equals(equalObj.externalTokenReference) == false) return false;
    return processReference.equals(equalObj.getProcessReference());
  }

  @Override
  public boolean isStillActive() throws EpiBaseException {
    // A token counts as active for as long as its process instance can still resolve it.
    return getToken() != null;
  }

  @Override
  public String getUniqueIdentifier() {
    // Segments in order are token, revision, model and timestamp, for example
    // "T1/42/<model>/1000". createFromUniqueIdentifier reads them back by position, and the model
    // segment is parsed there as a QName.
    return externalTokenReference + "/" + nanoTime + "/" + processModell.toString() + "/" + referenceTimestamp;
  }

  public static TokenReference createFromUniqueIdentifier(ProcessReference process, String identifier) throws EpiBaseException {
    // Reads segment 0 as the token identifier, 1 as the revision, 2 as the model QName and an
    // optional 3 as the timestamp. Fewer than three segments raises
    // ArrayIndexOutOfBoundsException, and a non-numeric revision raises NumberFormatException.
    String[] tokens = identifier.split("/");

    long nanoTime = Long.parseLong(tokens[1]);
    Reference<ProcessModell> modell = ReferenceFactory.createReferenceFromQName(QName.valueOf(tokens[2]),
        ProcessModell.class);
    
    long referenceTime;
    // "T1/42/M/1000" yields a referenceTime of 1000, while "T1/42/M" yields the current time.
    if(tokens.length == 4) {
      referenceTime = Long.parseLong(tokens[3]);
    }else {
      referenceTime = System.currentTimeMillis();
    }

    // Volatility is taken from the passed process reference because the identifier string does not
    // carry it.
    return new TokenReferenceImpl(process, tokens[0], nanoTime, modell, process.isVolatile(), referenceTime);
  }

  @Override
  public Reference<ProcessModell> getProcessModell() {
    return processModell;
  }

  @Override
  public boolean isVolatile() {
	  return isVolatile;
  }

  @Override
  public int getPriority() {
    return processReference.getPriority();
  }

  @Override
  public long getRevisionIdentifier() {
    return nanoTime;
  }
  
  @Override
  public long getReferenceTimestamp() {
    return referenceTimestamp;
  }
}

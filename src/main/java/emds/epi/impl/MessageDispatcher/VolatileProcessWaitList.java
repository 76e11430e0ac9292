/*
 * Keeps, in memory, a map from each recipient name to the set of process tokens waiting for it,
 * and undoes adds and removes when the surrounding transaction rolls back. The public add and
 * remove methods change the map at once through the int variants. They then register a
 * TransactionAdapter with the current RuntimeContext, whose rollback applies the reverse change.
 * All map access is synchronized on waitTable, and getIterator works over a snapshot copy.
 * loadConfiguration sets the per-recipient limit that is checked on adds.
 */
package emds.epi.impl.MessageDispatcher;

import emds.epi.decl.exceptions.TechnicalException;
import emds.epi.decl.server.baseservices.ConfigurableObject;
import emds.epi.decl.server.baseservices.ConfigurationElement;
import emds.epi.decl.server.processengine.TokenReference;
import emds.epi.decl.server.processengine.dispatcher.ProcessWaitList;
import emds.epi.decl.server.processengine.dispatcher.TokenReferenceIterator;
import emds.epi.impl.context.RuntimeContext;
import emds.epi.impl.context.TransactionAdapter;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

public class VolatileProcessWaitList implements ProcessWaitList, ConfigurableObject
{
    private static Logger logger = Logger.getLogger("emds.runtime");

    final static String ATT_MAX_QUEUE_SIZE = "maxQueueSize";
    final static int DEFAULT_QUEUE_SIZE = 100;
    
    /**
     * Stays Integer.MAX_VALUE when the attribute is absent or empty, since that value passes the
     * check below; a non-numeric attribute makes parseInt throw out of loadConfiguration.
     */
    private int maxQueueSize = Integer.MAX_VALUE;
    
    public void loadConfiguration(ConfigurationElement configurationElement) throws Exception
    {
        String maxQueueAtt = configurationElement.getAttribute(ATT_MAX_QUEUE_SIZE, null);
        
        if (maxQueueAtt != null && maxQueueAtt.length() > 0)
        {
            maxQueueSize = Integer.parseInt(maxQueueAtt);
        }
        
        // Any configured value under 50, negatives included, becomes 100: "30" gives 100, while
        // "500" is kept.
        if (maxQueueSize < 50)
        {
            logger.warning("Attribute maxQueueSize of VolatileProcessWaitList is invalid. Setting to default "+DEFAULT_QUEUE_SIZE);
            maxQueueSize = DEFAULT_QUEUE_SIZE;
        }
    }
    
    /**
     * Undo record for an add; its rollback removes the same token again.
     */
    private class AddProcessToWaitList extends TransactionAdapter
    {
        QName recipient;

        TokenReference processToken;

        public AddProcessToWaitList(QName recipient, TokenReference processToken)
        {
            this.recipient = recipient;
            this.processToken = processToken;
        }

        public void rollback()
        {
            intRemoveProcessFromWaitList(recipient, processToken);
        }
    }

    /**
     * Undo record for a remove; its rollback re-adds the token without the size check, so the
     * limit cannot block restoring it.
     */
    private class RemoveProcessFromWaitList extends TransactionAdapter
    {
        QName recipient;

        TokenReference processToken;

        public RemoveProcessFromWaitList(QName recipient, TokenReference processToken)
        {
            this.recipient = recipient;
            this.processToken = processToken;
        }

        public void rollback()
        {
            try
            {
                intAddProcessToWaitList(recipient, processToken, false);
            }
            catch (TechnicalException e)
            {
            }
        }
    }

    /**
     * One HashSet per recipient; a set stays in the map after its last token is removed, so a
     * recipient seen once keeps an empty entry.
     */
    Map<QName, Set<TokenReference>> waitTable = new HashMap<QName, Set<TokenReference>>();

    public void addProcessToWaitList(QName recipient, TokenReference processToken)
            throws TechnicalException
    {
        // The map is changed before the undo is registered, so a size failure throws before any
        // rollback member exists.
        intAddProcessToWaitList(recipient, processToken, true);

        RuntimeContext.obtainContext().registerMember(
                new AddProcessToWaitList(recipient, processToken));
    }

    public void intAddProcessToWaitList(QName recipient, TokenReference processToken, boolean checkSize)
            throws TechnicalException
    {
        synchronized (waitTable)
        {
            Set<TokenReference> waitList = waitTable.get(recipient);
            if (waitList == null)
            {
                waitList = new HashSet<TokenReference>();
                waitTable.put(recipient, waitList);
            }
            
            // Size is checked before adding, so with a limit of 100 a set holding 100 tokens still
            // accepts one more, and only at 101 is the add refused; re-adding a token already
            // present leaves the set unchanged.
            if (checkSize && waitList.size() > maxQueueSize)
            {
                throw new TechnicalException("Maximum size of volatile process queue reached.", true);
            }
            waitList.add(processToken);
        }
    }

    public void removeProcessFromWaitList(QName recipient, TokenReference processToken)
            throws TechnicalException
    {
        // Removing a token that is absent does nothing, yet the undo is still registered, so a
        // rollback would add it.
        intRemoveProcessFromWaitList(recipient, processToken);
        RuntimeContext.obtainContext().registerMember(
                new RemoveProcessFromWaitList(recipient, processToken));
    }

    public void intRemoveProcessFromWaitList(QName recipient, TokenReference processToken)
    {
        synchronized (waitTable)
        {
            Set<TokenReference> waitList = waitTable.get(recipient);
            if (waitList != null)
            {
                waitList.remove(processToken);
            }
        }
    }

    public TokenReferenceIterator getIterator(QName recipient)
    {
        synchronized (waitTable)
        {
            Set<TokenReference> waitSet = waitTable.get(recipient);
            if (waitSet != null)
            {
                // Copying under the lock lets callers iterate after the lock is released while
                // other threads keep changing the live set; null is returned only for a recipient
                // never added.
                Set<TokenReference> itarationgSet = new HashSet<TokenReference>(waitSet);
                return new DecoratedTokenReferenceIterator(recipient, this, itarationgSet
                        .iterator());
            }
            else
            {
                return null;
            }
        }
    }
}

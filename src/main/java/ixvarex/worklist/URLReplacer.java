package ixvarex.worklist;

import emds.epi.decl.modell.Reference;
import emds.epi.decl.server.landscape.entries.URLData;

/**
 * Before returning the activation off an human interaction we must replaced URLs with the correct urls from
 * the landscape model. This class does the magic. It stores the information which url in the list
 * replaces a url in the activationInfo.
 *
 */
public class URLReplacer {
    /**
     * Holds one replacement: the activation it applies to, the URL data to use, and the path and
     * query fragments.
     */
    private String activatonIdentifier;
    private Reference<URLData> urlDataReference;
    private String queryFragment;
    private String pathFragment;

    /**
     * The path fragment comes before the query fragment in the parameter list, the reverse of the
     * field order.
     */
    public URLReplacer(String activatonIdentifier, Reference<URLData> urlDataReference, String pathFragment, String queryFragment) {
        this.activatonIdentifier = activatonIdentifier;
        this.urlDataReference = urlDataReference;
        this.queryFragment = queryFragment;
        this.pathFragment = pathFragment;
    }

    public String getActivatonIdentifier() {
        return activatonIdentifier;
    }

    public Reference<URLData> getUrlDataReference() {
        return urlDataReference;
    }

    public String getQueryFragment() {
        return queryFragment;
    }

    public String getPathFragment() {
        return pathFragment;
    }

}

package emds.epi.decl.server.message;

import java.io.Closeable;

/**
 * A form in which the content of a message is read (see {@link Message#getContent(Class)});
 * closing it frees what it holds.
 */
public interface ContentRepresentation extends Closeable {
}

/*
 * Paged content writer for the archive: on finish it first has the archive content provider write
 * the message metadata, then runs the inherited paged finish.
 */
package emds.epi.impl.processengine.archive;

import emds.epi.decl.exceptions.EpiBaseException;
import emds.epi.impl.messagestore.persistent.pagev2.PagedContentWriter;

public class ArchiveContentWriterPage extends PagedContentWriter {

  public ArchiveContentWriterPage() throws EpiBaseException {
    super();
  }

  /*
   * (non-Javadoc)
   * @see emds.epi.impl.messagestore.persistent.pagev2.PagedContentWriter#finish()
   */
  @Override
  public void finish() throws EpiBaseException {
    // write meta data
    ((ArchiveContentProvider) this.contentProvider).intWriteMetaData(this.metaData);
    super.finish();
  }

}

/*
 * Read-only holder of a message list's identifier, archive date and archive info text, all fixed
 * in the constructor and exposed only through getters.
 */
package emds.epi.impl.processengine.archive;

import java.util.Date;

import javax.xml.namespace.QName;

public class MessageListInfo {

	private QName identifier;
	
	private Date archiveDate;
	
	private String archiveInfo;

	
	public MessageListInfo(QName identifier, Date archiveDate, String archiveInfo) {
		this.identifier = identifier;
		this.archiveDate = archiveDate;
		this.archiveInfo = archiveInfo;
	}

	
	public QName getIdentifier() {
		return identifier;
	}

	public Date getArchiveDate() {
		return archiveDate;
	}

	public String getArchiveInfo() {
		return archiveInfo;
	}


}

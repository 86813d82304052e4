/*
 * Records one upload attempt of a collection file, stamped with the time the object was built, and
 * judges success from the exit code alone.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.persist.model.Persistent;

import java.util.Date;
import java.util.Objects;

/**
 * One upload of a collection file to a URL, with the uploader's exit code (0 = uploaded). Equal
 * when file, URL type and URL are, so a retry replaces the earlier entry.
 */
@Persistent
public class CollectionUploadFile {

	private String fileName;
	private String urlType;
	private String urlAddress;
	private int exitCode;
	private Date uploadDate;

	private CollectionUploadFile() {}

	public CollectionUploadFile(String fileName, String urlType, String urlAddress, int exitCode) {
		this.fileName = fileName;
		this.urlType = urlType;
		this.urlAddress = urlAddress;
		this.exitCode = exitCode;
		this.uploadDate = new Date();
	}

	public String getFileName() {
		return fileName;
	}

	public String getUrlType() {
		return urlType;
	}

	public String getUrlAddress() {
		return urlAddress;
	}

	public int getExitCode() {
		return exitCode;
	}

	public Date getUploadDate() {
		return uploadDate;
	}

	/** Exit 0 of the upload script, or an HTTP 2xx code of curl. */
	public boolean isUploaded() {
		// For example, 0 and 201 count as uploaded; 1 and 404 as failed.
		return exitCode == 0 || (exitCode >= 200 && exitCode < 300);
	}

	public String getUploadStatus() {
		return isUploaded() ? "UPLOADED" : "FAILED";
	}

	/**
	 * Exit code and upload date take no part, so two attempts at the same file and URL are equal
	 * whatever their outcome.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof CollectionUploadFile))
			return false;
		CollectionUploadFile c = (CollectionUploadFile) o;
		return Objects.equals(fileName, c.fileName) && Objects.equals(urlType, c.urlType) && Objects.equals(urlAddress, c.urlAddress);
	}

	public int hashCode() {
		// Hashes the same three fields equals compares, so equal entries share a hash.
		return Objects.hash(fileName, urlType, urlAddress);
	}
}

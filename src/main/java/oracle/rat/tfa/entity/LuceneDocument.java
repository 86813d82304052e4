/*
 * Pairs a record's JSON text, fixed at construction, with its Lucene document, which setDocument
 * may replace after the entry is created.
 */
package oracle.rat.tfa.entity;

import org.apache.lucene.document.Document;

/** A queued index entry: the record's JSON text and the Lucene document built from it. */
public class LuceneDocument {

	private final String jsonRecord;
	private Document document;

	public LuceneDocument(String jsonRecord, Document document) {
		this.jsonRecord = jsonRecord;
		this.document = document;
	}

	public String getJSONRecord() {
		return jsonRecord;
	}

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}
}

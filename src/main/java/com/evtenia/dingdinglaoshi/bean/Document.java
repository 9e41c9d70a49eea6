/*
 * Describes a device file by id, name, path, size and MIME type. The path decides both the icon
 * and identity, so collections treat two entries with the same path as one file even when their
 * names differ.
 */
package com.evtenia.dingdinglaoshi.bean;

import com.evtenia.dingdinglaoshi.R;

import java.io.Serializable;

/**
 * A document file on the device, as listed by the document picker. Equal when the path is the same.
 */
public class Document implements Serializable {
    private int id;
    private String name;
    private String path;
    private String size;
    /**
     * mimeType is written here but never read in this class; the icon comes from the extension
     * alone.
     */
    private String mimeType;

    public Document() {
    }

    public Document(int id, String name, String path) {
        this.id = id;
        this.name = name;
        this.path = path;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getSize() {
        return size;
    }

    public void setSize(String size) {
        this.size = size;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * The list icon for the file's kind, taken from its extension.
     */
    public int getDrawable() {
        // Lowercasing makes the test ignore case, e.g. REPORT.PDF gets the pdf icon. A null path
        // becomes empty text and falls through to the other icon.
        String lower = path == null ? "" : path.toLowerCase();
        // Checked in the order Word, Excel, PDF. A name like a.doc.pdf ends only with .pdf, so it
        // gets the pdf icon.
        if (lower.endsWith(".doc") || lower.endsWith(".docx")) {
            return R.drawable.ic_file_word;
        } else if (lower.endsWith(".xls") || lower.endsWith(".xlsx")) {
            return R.drawable.ic_file_excel;
        } else if (lower.endsWith(".pdf")) {
            return R.drawable.ic_file_pdf;
        }
        return R.drawable.ic_file_other;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Document && path != null && path.equals(((Document) o).path);
    }

    @Override
    public int hashCode() {
        // Agrees with equals: equal paths give equal hash codes, and a null path hashes to 0.
        return path == null ? 0 : path.hashCode();
    }
}

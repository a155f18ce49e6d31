/*
 * Abstract base for PDF exports built with the com.lowagie iText API. Construction creates an A4
 * Document whose PdfWriter writes into an in-memory buffer. Subclasses fill the document in
 * renderDocument and name the file through getFileName, and VIEW_NAME and MODEL_NAME are the
 * string keys a view uses to find this object.
 */
package cn.talretia.common.model.pdf;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;

/**
 * <p>Description: pdf导出模板对象</p>
 */
public abstract class PdfExportDto {

    public static final String VIEW_NAME = "pdfExportView";
    public static final String MODEL_NAME = "pdfExportDto";

    private final Document document;
    private final PdfWriter writer;

    /**
     * Initial capacity 1024 << 2 = 4096 bytes, and the stream grows as needed. It is a field
     * initializer so that it already exists when the constructor hands it to
     * PdfWriter.getInstance.
     */
    private final ByteArrayOutputStream baos = new ByteArrayOutputStream(1024 << 2);

    public PdfExportDto() {
        Document document = new Document(PageSize.A4);
        // getInstance binds the writer to the document, but the document is not opened here.
        // Rendering code must open it before adding content and close it so the output is flushed
        // into baos.
        PdfWriter writer = PdfWriter.getInstance(document, baos);
        writer.setViewerPreferences(2053);
        this.document = document;
        this.writer = writer;
    }

    public abstract String getFileName();

    public abstract void renderDocument();

    public Document getDocument() {
        return document;
    }

    public PdfWriter getWriter() {
        return writer;
    }

    public ByteArrayOutputStream getBaos() {
        return baos;
    }
}

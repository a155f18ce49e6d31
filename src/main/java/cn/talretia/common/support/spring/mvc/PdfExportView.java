/*
 * Streams a PDF held in a PdfExportDto from the model to the browser as a file download. The DTO's
 * document is opened, filled by renderDocument and closed, and the bytes it collected are then
 * written out.
 */
package cn.talretia.common.support.spring.mvc;

import cn.talretia.common.model.pdf.PdfExportDto;
import cn.talretia.common.utils.StringUtilPlus;

import com.lowagie.text.Document;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URLEncoder;
import java.util.Map;

import org.springframework.lang.NonNull;
import org.springframework.web.servlet.view.AbstractView;

/**
 * pdf直接导出至浏览器
 *
 */
public class PdfExportView extends AbstractView {

    public PdfExportView() {
        this.setContentType("application/pdf");
    }

    @Override
    protected boolean generatesDownloadContent() {
        return true;
    }

    @Override
    protected void renderMergedOutputModel(@NonNull Map<String, Object> model, @NonNull HttpServletRequest request, @NonNull HttpServletResponse response) throws Exception {
        // The model must hold a PdfExportDto under MODEL_NAME; a missing or wrong entry fails here
        // or on the next line.
        PdfExportDto pdfExportDto = (PdfExportDto) model.get(PdfExportDto.MODEL_NAME);

        // The file name is URL-encoded, so a space becomes a plus sign.
        response.addHeader("Content-Disposition", String.format("attachment;filename=\"%s\"", URLEncoder.encode(pdfExportDto.getFileName(), StringUtilPlus.UTF_8)));

        Document document = pdfExportDto.getDocument();
        document.open();

        pdfExportDto.renderDocument();

        // Closing completes the PDF, so getBaos is read only afterward.
        document.close();

        // Flush byte array to servlet output stream.
        writeToResponse(response, pdfExportDto.getBaos());
    }
}

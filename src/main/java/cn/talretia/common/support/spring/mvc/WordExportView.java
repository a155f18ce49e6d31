/*
 * Renders a Word document from a WordExportDto in the model straight into the response as a file
 * download. The DTO's report template is processed with its context directly into the servlet
 * output stream.
 */
package cn.talretia.common.support.spring.mvc;

import cn.talretia.common.model.poi.WordExportDto;
import cn.talretia.common.utils.StringUtilPlus;

import fr.opensagres.xdocreport.document.IXDocReport;

import jakarta.servlet.ServletOutputStream;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.net.URLEncoder;
import java.util.Map;

import org.springframework.web.servlet.view.AbstractView;

/**
 * word直接导出至浏览器
 *
 */
public class WordExportView extends AbstractView {

    public WordExportView(){
        this.setContentType("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
    }

    @Override
    protected void renderMergedOutputModel(Map<String, Object> map, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // The model must hold a WordExportDto under MODEL_NAME.
        WordExportDto wordExportDto = (WordExportDto) map.get(WordExportDto.MODEL_NAME);

        // Set the attachment header.
        response.setHeader("Content-Disposition", String.format("attachment;filename=\"%s\"", URLEncoder.encode(wordExportDto.getFileName(), StringUtilPlus.UTF_8)));

        // Use OutputStream, to write binary data in Word format.
        response.setContentType(this.getContentType());
        ServletOutputStream out = response.getOutputStream();

        IXDocReport report = wordExportDto.getReport();
        // Output is written while processing, with no buffer, so no content length is set.
        report.process(wordExportDto.getContext(), out);
        // Flushing pushes any buffered bytes to the client before the view returns.
        out.flush();
    }
}

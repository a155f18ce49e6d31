/*
 * Abstract base for Word exports with XDocReport and the Freemarker template engine. The
 * constructor loads the template and creates the report's fields metadata and context. Callers
 * then register typed fields with registerMode and put variables with fillContext, and the getters
 * expose report, metadata and context for processing. VIEW_NAME and MODEL_NAME are the string keys
 * a view uses to find this object.
 */
package cn.talretia.common.model.poi;

import fr.opensagres.xdocreport.document.IXDocReport;
import fr.opensagres.xdocreport.document.registry.XDocReportRegistry;
import fr.opensagres.xdocreport.template.IContext;
import fr.opensagres.xdocreport.template.TemplateEngineKind;
import fr.opensagres.xdocreport.template.formatter.FieldsMetadata;

import java.io.InputStream;

/**
 * <p>Description: word导出模板对象</p>
 */
public abstract class WordExportDto {

    public static final String VIEW_NAME = "wordExportView";
    public static final String MODEL_NAME = "wordExportDto";

    private final IXDocReport report;
    private final FieldsMetadata metadata;
    private final IContext context;

    /**
     * Any failure from the registry while loading or parsing the template goes straight to the
     * caller as the declared Exception.
     */
    public WordExportDto(InputStream templateStream) throws Exception {
        this.report = XDocReportRegistry.getRegistry().loadReport(templateStream, TemplateEngineKind.Freemarker);
        this.metadata = report.createFieldsMetadata();
        this.context = report.createContext();
    }

    /**
     * Delegates to FieldsMetadata.load with the given key, class and list flag; the flag chooses
     * whether the fields are treated as a list.
     */
    public void registerMode(String fullFileName, Class<?> fullClassName, boolean handleByList) throws Exception {
        metadata.load(fullFileName, fullClassName, handleByList);
    }

    /**
     * Each call adds one template variable, and varName must match the name used in the template.
     */
    public void fillContext(String varName, Object objContextContent) {
        context.put(varName, objContextContent);
    }

    public abstract String getFileName();

    public IXDocReport getReport() {
        return report;
    }

    public FieldsMetadata getMetadata() {
        return metadata;
    }

    public IContext getContext() {
        return context;
    }
}

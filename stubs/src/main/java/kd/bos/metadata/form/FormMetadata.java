// Stand-in for the host platform: the metadata of a form (its model type and app).
package kd.bos.metadata.form;

public class FormMetadata {

    private final String modelType;
    private final String bizappId;

    public FormMetadata(String modelType, String bizappId) {
        this.modelType = modelType;
        this.bizappId = bizappId;
    }

    public String getModelType() {
        return modelType;
    }

    public String getBizappId() {
        return bizappId;
    }
}

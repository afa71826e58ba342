// Stand-in for the platform API, written from this project's callers: the approval-record control of a form.
package kd.bos.workflow.component;

import java.util.Map;

import kd.bos.form.control.Control;

public class ApprovalRecord extends Control {
    private String businessKey;
    private Map<String, Object> parameters;

    public ApprovalRecord(String key) {
        super(key);
    }

    public String getBusinessKey() {
        return businessKey;
    }

    public void setBusinessKey(String businessKey) {
        this.businessKey = businessKey;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Object> parameters) {
        this.parameters = parameters;
    }
}

/*
 * Serializable holder that pairs a model calculation status with a map of errors keyed by string;
 * both fields start null, and the accessors store and return the map reference as given, without
 * copying it.
 */
package kd.mmc.phm.mservice.model.status;

import java.io.Serializable;
import java.util.HashMap;

import kd.mmc.phm.mservice.model.enums.BizModelCalcStatus;

public class StatusSummary implements Serializable{

    private static final long serialVersionUID = -6388521326891496045L;
    /**
     * 状态
     */
    private BizModelCalcStatus status;

    /**
     * 错误
     */
    private HashMap<String, Throwable> errors;

    public BizModelCalcStatus getStatus() {
        return status;
    }

    public void setStatus(BizModelCalcStatus status) {
        this.status = status;
    }

    public HashMap<String, Throwable> getErrors() {
        return errors;
    }

    public void setErrors(HashMap<String, Throwable> errors) {
        this.errors = errors;
    }
}

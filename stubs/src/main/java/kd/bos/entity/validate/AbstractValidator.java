// Stand-in for the platform API, written from this project's callers: base of the validators an operation runs
// before its transaction work; errors are collected per data entity.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private final List<Object[]> errors = new ArrayList<>();

    public abstract void validate();

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new Object[]{dataEntity, message});
    }

    /** The errors added so far, each as {ExtendedDataEntity, message}. */
    public List<Object[]> getErrors() {
        return errors;
    }
}

// Stand-in for the platform API, written from this project's callers: one error or validation message of an operation.
package kd.bos.entity.operate.result;

public interface IOperateInfo {
    Object getPkValue();

    String getTitle();

    String getMessage();
}

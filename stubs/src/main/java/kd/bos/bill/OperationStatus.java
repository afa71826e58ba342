// Stand-in for the platform API, written from this project's callers: the status a bill form opens in.
package kd.bos.bill;

public enum OperationStatus {
    EDIT
}

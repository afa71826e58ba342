// Stand-in for the platform API, written from this project's callers: how a report query is split into batches.
package kd.bos.entity.report;

public interface IReportBatchQueryInfo {
    void setCountPerBatch(int count);
}

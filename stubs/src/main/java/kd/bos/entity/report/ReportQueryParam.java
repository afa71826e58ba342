// Stand-in for the platform API, written from this project's callers: the parameter of a report query: its filter, custom parameters and batching.
package kd.bos.entity.report;

import java.util.HashMap;
import java.util.Map;

public class ReportQueryParam {
    private FilterInfo filter = new FilterInfo();
    private final Map<String, Object> customParam = new HashMap<>();
    private final BatchInfo batchInfo = new BatchInfo();

    /** Batching of the query: the count of items per batch. */
    public static class BatchInfo implements IReportBatchQueryInfo {
        private int countPerBatch;

        @Override
        public void setCountPerBatch(int count) {
            this.countPerBatch = count;
        }

        public int getCountPerBatch() {
            return countPerBatch;
        }
    }

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }

    public Map<String, Object> getCustomParam() {
        return customParam;
    }

    public IReportBatchQueryInfo byBatchInfo() {
        return batchInfo;
    }
}

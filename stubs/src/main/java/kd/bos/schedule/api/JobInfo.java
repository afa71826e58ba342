// Stand-in for the platform API, written from this project's callers: a job to dispatch: the task class to run, its
// parameters and the user it runs for.
package kd.bos.schedule.api;

import java.util.Map;

public class JobInfo {
    private String id;
    private String name;
    private JobType jobType;
    private String taskClassname;
    private Long runByUserId;
    private Map<String, Object> params;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Long getRunByUserId() {
        return runByUserId;
    }

    public void setRunByUserId(Long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}

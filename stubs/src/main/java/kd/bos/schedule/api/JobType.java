// Stand-in for the platform API, written from this project's callers: the kind of a dispatched job.
package kd.bos.schedule.api;

public enum JobType {
    BIZ
}

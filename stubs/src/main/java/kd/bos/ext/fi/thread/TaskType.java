// Stand-in for the platform API, written from this project's callers: the kinds of work the shared pools run.
package kd.bos.ext.fi.thread;

public enum TaskType {
    FA_DAILY_DEPRE, FA_DEPRE_SPLIT
}

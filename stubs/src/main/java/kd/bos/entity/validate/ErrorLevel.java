// Stand-in for the platform API, written from this project's callers: the level of an operation error.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Error
}

// Stand-in for the platform API, written from this project's callers: the kinds of metadata.
package kd.bos.metadata.dao;

public enum MetaCategory {
    Form
}

// Stand-in for the platform API, written from this project's callers: the base of entity objects.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    public abstract Object getPkValue();
}

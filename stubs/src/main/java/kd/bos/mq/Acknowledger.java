// Stand-in for the platform API, written from this project's callers: acknowledges a delivered message.
package kd.bos.mq;

public interface Acknowledger {
    void ack(String messageId);
}

// Stand-in for the platform API, written from this project's callers: the consumer of one message queue.
package kd.bos.mq;

public interface QueueConsumer {
    /** Takes one message published on the queue; the consumer acknowledges it through the acknowledger. */
    void onMessage(Object message, String messageId, Acknowledger acknowledger);
}

// Stand-in for the platform API, written from this project's callers: a publisher on one queue. A message published
// in a transaction is due once that transaction commits; this product registers no consumer for any queue (the
// consumer of fi.fa.depre_queue is not part of it), so nothing receives it.
package kd.bos.mq;

public class MessagePublisher {
    MessagePublisher() {
    }

    public void publishInDbTranscation(Object route, Object message) {
    }

    public void close() {
    }
}

// Stand-in for the platform API, written from this project's callers: a publisher on one queue. A message published
// in a transaction is delivered once that transaction commits (outside one, when the publisher is closed) to the consumer that
// fa-queues.txt registers for the queue, on a thread of its own under a copy of the publisher's request context; the
// publisher waits for the consumer to return.
package kd.bos.mq;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.context.RequestContext;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.stub.Registry;
import kd.bos.stub.Store;

public class MessagePublisher {
    private static final Log LOG = LogFactory.getLog(MessagePublisher.class);
    private final String queue;
    private final java.util.List<Runnable> unsent = new java.util.ArrayList<>();

    MessagePublisher(String queue) {
        this.queue = queue;
    }

    public void publishInDbTranscation(Object route, Object message) {
        RequestContext context = RequestContext.get().copy();
        Runnable delivery = () -> deliver(context, message);
        if (Store.current() == null) {
            unsent.add(delivery);
        } else {
            Store.afterCommit(delivery);
        }
    }

    private void deliver(RequestContext context, Object message) {
        String consumer = null;
        for (String[] line : Registry.lines("fa-queues.txt")) {
            if (line[0].equals(queue)) {
                consumer = line[1];
            }
        }
        if (consumer == null) {
            LOG.info("no consumer is registered for queue " + queue);
            return;
        }
        String messageId = UUID.randomUUID().toString();
        AtomicBoolean acked = new AtomicBoolean();
        String consumerClass = consumer;
        Thread thread = new Thread(() -> {
            RequestContext.set(context);
            try {
                ((QueueConsumer) Registry.newInstance(consumerClass)).onMessage(message, messageId, id -> acked.set(true));
            } catch (RuntimeException e) {
                LOG.error("consumer of queue " + queue + " failed", e);
            }
        }, "mq-" + queue);
        thread.start();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (!acked.get()) {
            LOG.error("message " + messageId + " of queue " + queue + " was not acknowledged");
        }
    }

    public void close() {
        unsent.forEach(Runnable::run);
        unsent.clear();
    }
}

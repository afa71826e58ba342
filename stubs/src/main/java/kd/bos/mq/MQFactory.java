// Stand-in for the platform API, written from this project's callers: hands out message-queue publishers.
package kd.bos.mq;

public final class MQFactory {
    private static final MQFactory INSTANCE = new MQFactory();

    private MQFactory() {
    }

    public static MQFactory get() {
        return INSTANCE;
    }

    public MessagePublisher createSimplePublisher(String region, String queue) {
        return new MessagePublisher(queue);
    }
}

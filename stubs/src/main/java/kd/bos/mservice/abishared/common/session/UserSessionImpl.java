/* Stand-in for the platform integration's user session: queued server messages, kept per session id. */
package kd.bos.mservice.abishared.common.session;

import com.kingdee.abi.common.framework.model.server.AbstractServerMessage;
import com.kingdee.abi.common.session.IUserSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class UserSessionImpl implements IUserSession {

    private static final Map<String, BlockingQueue<AbstractServerMessage>> QUEUES = new ConcurrentHashMap<>();

    private final BlockingQueue<AbstractServerMessage> queue;

    public UserSessionImpl(String sessionId) {
        Objects.requireNonNull(sessionId, "No user session");
        this.queue = QUEUES.computeIfAbsent(sessionId, id -> new LinkedBlockingQueue<>());
    }

    @Override
    public void putMessage(AbstractServerMessage message) {
        queue.add(message);
    }

    @Override
    public List<AbstractServerMessage> pollMessages(long waitMillis) {
        List<AbstractServerMessage> messages = new ArrayList<>();
        try {
            AbstractServerMessage first = queue.poll(waitMillis, TimeUnit.MILLISECONDS);
            if (first != null) {
                messages.add(first);
                queue.drainTo(messages);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return messages;
    }
}

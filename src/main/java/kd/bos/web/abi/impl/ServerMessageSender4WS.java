/*
 * Buffers server messages in a bounded queue and pushes them to the websocket target named by
 * identifyType as zipped JSON arrays of up to five messages. sendMessage enqueues and then calls
 * trySend, which drains only if it wins the lock without waiting; a thread that loses leaves its
 * message for the lock holder, which retries after the flush interval while anything is queued.
 * When the queue is full, forceFlush blocks on the lock and empties the queue before one retry of
 * the offer. The lock serializes all draining, and lastSendTime is shared across threads to decide
 * when a flush is due.
 */
package kd.bos.web.abi.impl;

import com.kingdee.abi.common.framework.model.AbstractMessage;
import com.kingdee.abi.common.framework.model.server.AbstractServerMessage;
import com.kingdee.abi.common.framework.web.IServerMessageSender;
import com.kingdee.abi.util.LogUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.msgjet.websocket.MsgWebSocket;

/**
 * websocket消息发送器
 */
public class ServerMessageSender4WS implements IServerMessageSender {

    /**
     * At most 10 pending messages; an offer beyond that fails and triggers forceFlush.
     */
    private static final int QUEUE_CAPACITY = 10;
    private static final int BATCH_SIZE = 5;
    private static final long FLUSH_INTERVAL_MS = 100;

    private final LinkedBlockingQueue<AbstractServerMessage> queue =
        new LinkedBlockingQueue<>(QUEUE_CAPACITY);
    private final String identifyType;
    private final Lock lock = new ReentrantLock();
    // 用 volatile 保证可见性
    private volatile long lastSendTime = 0;

    public ServerMessageSender4WS(String identifyType) {

        this.identifyType = identifyType;
    }

    @Override
    public void sendMessage(AbstractServerMessage message) {
        // 尝试入队，如果队列满了强制消费队列中的消息再重试
        if (!queue.offer(message)) {
            LogUtil.warn("[ServerMessageSender4WS] message queue full, force flush and retry. identifyType=" + identifyType);
            forceFlush(); // 同步阻塞消费
            // Retried once only; if other threads refilled the queue in the meantime, the message
            // is logged and not sent.
            if (!queue.offer(message)) {
                LogUtil.error("[ServerMessageSender4WS] message dropped after flush, identifyType=" + identifyType);
            }
        }
        // Every enqueue checks whether a flush is due.
        trySend();
    }

    /**
     * 核心发送逻辑，仅在持锁时消费消息，无等待，无重试
     */
    private void trySend() {
        if (lock.tryLock()) {
            try {
                long now = System.currentTimeMillis();
                // Flush when five or more are queued, on the first send with anything queued, or
                // when more than 100 ms have passed since the last flush. What is held back is
                // flushed by a retry after the interval.
                boolean shouldFlush =
                    queue.size() >= BATCH_SIZE || (lastSendTime == 0 && !queue.isEmpty()) || (
                        lastSendTime != 0 && (now - lastSendTime) > FLUSH_INTERVAL_MS);
                if (shouldFlush) {
                    // 一次性消费所有、直到队列空
                    while (!queue.isEmpty()) {
                        // Each send drains at most five, so seven queued produce one frame of five
                        // and one of two.
                        send(BATCH_SIZE);
                    }
                    // 更新最后一次发送时间
                    lastSendTime = System.currentTimeMillis();
                }
            } finally {
                lock.unlock();
            }
            // held back by the interval, or queued by a thread that lost the lock after the last check
            if (!queue.isEmpty()) {
                CompletableFuture.delayedExecutor(FLUSH_INTERVAL_MS + 1, TimeUnit.MILLISECONDS).execute(this::trySend);
            }
        } // 否则不用管，已有其它线程在消费
    }

    /**
     * 队列满时的强制消费行为，此处和平时处理逻辑一致
     */
    private void forceFlush() {
        // Blocks, unlike trySend, so the caller waits until the queue is empty.
        lock.lock();
        try {
            while (!queue.isEmpty()) {
                send(BATCH_SIZE);
            }
            lastSendTime = System.currentTimeMillis();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void sendMessage(Collection<? extends AbstractServerMessage> serverMessages) {
        for (AbstractServerMessage message : serverMessages) {
            sendMessage(message);
        }
    }

    /**
     * 实际消费并上报
     */
    private void send(int maxElement) {
        List<AbstractServerMessage> result = new ArrayList<>(BATCH_SIZE);
        StringBuilder json = new StringBuilder();
        // A non-positive limit drains everything; every caller here passes BATCH_SIZE.
        if (maxElement > 0) {
            queue.drainTo(result, maxElement);
        } else {
            queue.drainTo(result);
        }
        boolean isFirst = true;
        json.append("[");
        for (AbstractServerMessage oneMessage : result) {
            if (oneMessage == null) {
                continue;
            }
            if (isFirst) {
                isFirst = false;
            } else {
                json.append(",");
            }
            json.append(oneMessage.toJson());
        }
        json.append("]");
        // Only "[]" has length 2, so an empty or all-null batch sends nothing.
        if (json.length() > 2) {
            MsgWebSocket.sendMessage(identifyType, AbstractMessage.zip(json.toString()));
        }
    }

    @Override
    public void close() {
        // Drains leftover messages under the lock so queued messages go out before close returns.
        lock.lock();
        try {
            while (!queue.isEmpty()) {
                send(BATCH_SIZE);
            }
        } finally {
            lock.unlock();
        }
    }

}

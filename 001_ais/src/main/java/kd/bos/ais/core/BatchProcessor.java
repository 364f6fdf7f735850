/*
 * Collects items published from any thread into lists and hands each list to one consumer on the
 * Disruptor handler thread. put copies each item into a preallocated ring slot. The handler
 * appends slots to a pending list and flushes it when no more events are ready or the list reaches
 * batchSize. The consumer therefore sees items in publish order, in lists no longer than batchSize
 * when batchSize is positive.
 */
package kd.bos.ais.core;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;

import com.lmax.disruptor.EventHandler;
import com.lmax.disruptor.EventTranslatorOneArg;
import com.lmax.disruptor.RingBuffer;
import com.lmax.disruptor.TimeoutHandler;
import com.lmax.disruptor.WaitStrategy;
import com.lmax.disruptor.dsl.Disruptor;
import com.lmax.disruptor.dsl.ProducerType;

public class BatchProcessor<T> {

    private final RingBuffer<Slot<T>> ringBuffer;
    /**
     * Writes the item into a reused slot; the slots themselves are allocated once, by Slot::new.
     */
    private final EventTranslatorOneArg<Slot<T>, T> translator = (slot, sequence, item) -> slot.item = item;

    public BatchProcessor(int bufferSize, ProducerType producerType, WaitStrategy waitStrategy, ThreadFactory threadFactory, Consumer<List<T>> consumer, int batchSize) {
        // Disruptor requires bufferSize to be a power of two and throws otherwise.
        Disruptor<Slot<T>> disruptor = new Disruptor<>(Slot::new, bufferSize, threadFactory, producerType, waitStrategy);
        disruptor.handleEventsWith(new BatchHandler<>(consumer, batchSize));
        ringBuffer = disruptor.start();
    }

    public void put(T item) {
        ringBuffer.publishEvent(translator, item);
    }

    @SuppressWarnings("unchecked")
    public void put(List<T> items) {
        // One claim for the whole list keeps it together in the ring.
        if (!items.isEmpty()) {
            // Because T erases to Object, the cast of toArray's Object[] is unchecked but works. A
            // list longer than bufferSize cannot be claimed in one call, and Disruptor rejects it.
            ringBuffer.publishEvents(translator, (T[]) items.toArray());
        }
    }

    private static class Slot<T> {
        private T item;
    }

    private static class BatchHandler<T> implements EventHandler<Slot<T>>, TimeoutHandler {
        private final Consumer<List<T>> consumer;
        private final int batchSize;
        private List<T> batch = new ArrayList<>();

        BatchHandler(Consumer<List<T>> consumer, int batchSize) {
            this.consumer = consumer;
            this.batchSize = batchSize;
        }

        @Override
        public void onEvent(Slot<T> slot, long sequence, boolean endOfBatch) {
            batch.add(slot.item);
            // The slot is cleared so the ring does not keep the item alive after it has been
            // handed off.
            slot.item = null;
            // Example: with batchSize 3 and 5 events ready, the list is flushed after the third
            // event and again after the fifth, because the fifth ends the batch.
            if (endOfBatch || batch.size() >= batchSize) {
                flush();
            }
        }

        @Override
        public void onTimeout(long sequence) {
            // This is reached only if the wait strategy raises timeouts, and it flushes whatever
            // is pending.
            flush();
        }

        private void flush() {
            if (!batch.isEmpty()) {
                // A new list is swapped in before the consumer runs, so the consumer may keep the
                // list it received.
                List<T> items = batch;
                batch = new ArrayList<>();
                consumer.accept(items);
            }
        }
    }
}

package kd.bos.ais.core;

import java.util.List;
import java.util.concurrent.ThreadFactory;
import java.util.function.Consumer;

import com.lmax.disruptor.WaitStrategy;
import com.lmax.disruptor.dsl.ProducerType;

public class BatchProcessor<T> {
    public BatchProcessor(int bufferSize, ProducerType producerType, WaitStrategy waitStrategy, ThreadFactory threadFactory, Consumer<List<T>> consumer, int batchSize) {
    }
    public void put(T item) { throw new UnsupportedOperationException("todo"); }
    public void put(List<T> items) { throw new UnsupportedOperationException("todo"); }
}

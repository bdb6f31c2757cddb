package unlimited.core.util.comm;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.ArrayBlockingQueue;

import unlimited.core.util.control.InterruptHandler;
import unlimited.core.util.control.StopException;
import unlimited.core.util.control.StreamClosedException;

/**
 * Classe generica per gestire uno stream di Messaggi
 * */
public abstract class MessageStream<
        Incoming extends Message,
        Outgoing extends Message,
        IncomingBuilderType extends Message.MessageBuilder> {

    //l'ingresso dello stream
    protected BufferedReader reader;

    //l'uscita dello stream
    protected PrintStream writer;

    //messaggi ricevuti
    protected ArrayBlockingQueue<Incoming> incoming;
    //messaggi in uscita
    protected ArrayBlockingQueue<Outgoing> outgoing;

    //riferimenti ai thread
    protected Thread readerThread = null , writerThread = null;

    /**
     * Written by stop() and read by both loop threads, hence volatile.
     */
    protected volatile boolean running = false;

    protected ReaderTask readerTask = new ReaderTask();
    protected  WriterTask writerTask = new WriterTask();

    public MessageStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        reader = new BufferedReader(new InputStreamReader(inputStream));
        writer = new PrintStream(outputStream);
        // Bounded at 500: put() in the reader blocks while incoming is full, and take() in the
        // writer blocks while outgoing is empty.
        incoming = new ArrayBlockingQueue<>(500);
        outgoing = new ArrayBlockingQueue<>(500);
    }

    /**
     * Does nothing once the stream has been stopped, since stop() sets reader and writer to null.
     */
    public void start(){
        if((reader != null) && (writer != null)) {
            running = true;
            startThreads();
        }
    }

    public void stop(){
        shutdown();
    }

    /*
     * Lancia due threads, uno per la lettura dei messaggi in arrivo
     * e uno per la scrittura dei messaggi in uscita.
     * */
    private void startThreads() {
        readerThread = new Thread(getReaderTask(), getClass().getSimpleName() + " reader thread");
        readerThread.start();

        writerThread = new Thread(getWriterTask(), getClass().getSimpleName() + " writer thread");
        writerThread.start();
    }


    //stoppa entrambi i threads
    //e chiude i canali di I/O
    private  void shutdown() {
        // running goes false before the interrupts because catching InterruptedException clears
        // the interrupt flag, so the loop condition can end on running alone.
        running = false;
        joinThreads();
        closeStreams();
    }

    private void closeStreams() {
        closeReader();
        closeWriter();
    }

    private void closeWriter() {
        if(writer != null) {
            try {
                writer.flush();
                writer.close();
            } catch (Exception ignored) {}
            finally {
                writer = null;
            }
        }
    }

    private void closeReader() {
        if(reader != null) {
            try { reader.close(); }
            catch (Exception ignored) {}
            finally {
                reader = null;
            }
        }
    }

    //attende che i threads si esauriscano
    //prima li forza ad interrompersi
    private void joinThreads() {
        // Both threads are interrupted before either is joined. Each join waits at most 50 ms, and
        // a thread still alive after that is dropped anyway.
        if(readerThread != null)
            readerThread.interrupt();

        if(writerThread != null)
            writerThread.interrupt();

        if (readerThread != null) {
            try { readerThread.join(50); } catch (InterruptedException ignored) {}
            readerThread = null;
        }

        if (writerThread != null) {
            try { writerThread.join(50); } catch (InterruptedException ignored) {}
            writerThread = null;
        }
    }
    //metodi template
    protected abstract IncomingBuilderType newBuilder();

    /**
     * A RuntimeException from a malformed line is swallowed by ReaderTask, and the line is
     * skipped.
     */
    protected Incoming parseIncoming(String s) {
        return (Incoming) newBuilder().parse(s).build();
    }

    protected String formatMessage(Outgoing o) {

        return o.getBuilder().serialize();
    }

    /* Questo task legge le righe del bufferedReader,
     * le converte ad opportune classi Java e le mette in coda.
     * */
    public class ReaderTask extends LoopTask {
        @Override
        protected final void step() throws IOException {

            try {
                //take a line of text from the reader
                String line = reader.readLine();

                // null means the peer closed the stream; the IOException path below stops this
                // stream and ends the loop.
                if (line == null)
                    throw new IOException("end of stream");
                // Empty lines are ignored without parsing.
                if (line.length() > 0) {
                    //parse the message into the right kind of message
                    Incoming message = parseIncoming(line);

                    //queue the message
                    incoming.put(message);
                }
            } catch (InterruptedException nir) {
                InterruptHandler.raise();
            } catch (IOException ioe) {
                // This runs on the reader thread itself, so shutdown also interrupts and joins
                // this same thread.
                stop();
                StreamClosedException.raise();
            } catch (RuntimeException malformed) {
                //not a message: skip the line
            }
        }
    }

    protected ReaderTask getReaderTask() {
        return readerTask;
    }

    protected WriterTask getWriterTask() {
        return writerTask;
    }
    //Wrapper per eccezioni
    private static class WrappedException extends RuntimeException {
        public WrappedException(Throwable cause) {
            this.initCause(cause);
        }
    }

    public static final void rethrow(Throwable cause) {
        throw new WrappedException(cause);
    }


    /*
     * Questa classe interna rappresenta un task iterativo da eseguire in un
     * thread indipendente.
     * step() offre la funzionalità da ripetere;
     * beforeStep() e afterStep() sono dei metodi di callback per inserire logica al di fuori.
     * Per eseguire il task fare new Thread(task, "my task").start(); dove task sara una
     * sottoclasse di questa.
     * */
    public abstract class LoopTask implements Runnable {

        /**
         * Loop rules: InterruptHandler continues, StopException and StreamClosedException end the
         * loop quietly, and any other exception goes to propagate(). With the default propagate,
         * the wrapped exception ends the loop through onError. onStop runs once the loop has
         * ended.
         */
        @Override
        public void run() {
            try {
                try {
                    onStart();

                    // Thread.interrupted() also clears the flag it tests.
                    while(running && !Thread.interrupted()) {
                        try {
                            beforeStep();
                            step();
                            afterStep();
                        } catch (InterruptHandler intrpt) {
                            /* ok continue */
                        } catch (StopException stop) {
                            /* we don't need rethrowing */
                            break;
                        } catch (StreamClosedException closed) {
                            break;
                        } catch (Exception e) {
                            // A subclass can override propagate to throw one of the control
                            // exceptions and steer the loop in the same way.
                            try {
                                propagate(e);
                            } catch (InterruptHandler intrpt) {
                                /* ok continue */
                            } catch (StopException stop) {
                                break;
                            } catch (StreamClosedException closed) {
                                break;
                            }
                        }
                    }
                } catch (Exception ex) {
                    onError(ex);
                } finally {
                    onStop();
                }
            } catch (StopException stop) {
            } catch (StreamClosedException closed) {
            } catch (InterruptHandler intrpt) {
            }
        }

        protected void onStart() {}

        protected void beforeStep() {}

        protected abstract void step() throws IOException;

        protected void afterStep() throws Exception {}

        protected void onError(Throwable cause){}

        protected void propagate(Exception e) {
            rethrow(e);
        }

        protected void onStop(){}
    }
    /*
     * Questo task prende i messaggi dalla coda in uscita
     * e li scrive sullo stream.
     * */
    public class WriterTask extends LoopTask {
        @Override
        protected final void step() throws IOException {
            //receives the next message from the message queue
            //fires off the actual message string
            try {
                //this will block until there's something
                Outgoing message = outgoing.take();
                String line = formatMessage(message);

                // println and then flush, so each message goes out as one line immediately.
                writer.println(line);
                writer.flush();
            } catch (InterruptedException e) {
                InterruptHandler.raise();
            }

        }
    }

    /* fai il join()
     * attendi che i 2 thread si esauriscano
     * */
    public void join() throws InterruptedException {
        // After stop() both thread fields are null, so this returns at once.
        awaitThread(readerThread);
        awaitThread(writerThread);
    }

    /* esegui il join con un timeout
     * */
    public boolean joinWithTimeout(long timeout) throws InterruptedException {
        // Short-circuits: if the reader is still alive, the writer is not joined. Otherwise the
        // total wait can reach twice the timeout.
        return joinThread(readerThread, timeout)
                && joinThread(writerThread, timeout);

    }

    private boolean joinThread(Thread thread, long timeout) throws InterruptedException {
        if(thread != null) {
            thread.join(timeout);
            return !thread.isAlive();
        }
        return true;
    }

    private void awaitThread(Thread thread) throws InterruptedException {
        if(thread != null)
            thread.join();
    }
}

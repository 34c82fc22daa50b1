package net.evdelin;

import java.net.DatagramSocket;

/**
 * <p>Watchdog for datagram socket: closes the watched socket
 *    once its deadline has passed.
 * 
 */
class SocketWatchdog{

    /**
     * The deadline is the timeout plus this grace. For example, a 3000 ms timeout closes the
     * socket 4000 ms after watch.
     */
    private static final long GRACE_PERIOD_MS = 1000L;
    
    private DatagramSocket socket;
    private long deadline;
    private boolean closed = false;
    private boolean stopped = false;
    
    SocketWatchdog(){
        // The thread sleeps until a socket is watched, then waits out the deadline. A watch or
        // shutdown that comes before the thread waits is not missed. A later watch moves the
        // deadline; cancel or shutdown clears the socket so nothing is closed.
        Thread thread = new Thread(){
            @Override
            public void run(){
                while(!stopped){
                    synchronized(SocketWatchdog.this){
                        try{
                            if(socket == null && !stopped){
                                SocketWatchdog.this.wait();
                            }
                        }catch(InterruptedException ignore){}
                        if(socket == null){
                            continue;
                        }
                        long remains;
                        // Waking early does not end the wait. The loop runs until the current
                        // deadline has passed.
                        while((remains = deadline - System.currentTimeMillis()) > 0L){
                            try{
                                SocketWatchdog.this.wait(remains);
                            }catch(InterruptedException ignore){}
                        }
                        if(socket == null){
                            continue;
                        }
                        // The flag is set before closing, so isClosed reports that the watchdog
                        // closed the socket.
                        closed = true;
                        socket.close();
                        socket = null;
                    }
                }
            }
        };
        // Daemon, so it never keeps the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }
    
    synchronized void watch(DatagramSocket socket, long timeoutValue){
        this.socket = socket;
        this.deadline = System.currentTimeMillis() + timeoutValue + GRACE_PERIOD_MS;
        this.notifyAll();
    }
    
    synchronized void cancel(){
        socket = null;
        // Resets the flag so the next watch starts clean.
        closed = false;
        this.notifyAll();
    }
    
    synchronized boolean isClosed(){
        return closed;
    }
    
    synchronized void shutdown(){
        // The loop exits after its next wake-up.
        stopped = true;
        socket = null;
        notifyAll();
    }
}

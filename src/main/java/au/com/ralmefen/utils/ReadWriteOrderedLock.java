package au.com.ralmefen.utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A read/write lock that grants waiting requests in the order they were queued.
 * 
 * - read requests proceed immediately while there is no active writer, otherwise they are queued
 * - write requests proceed immediately while there are no active readers or writers
 *   (or the current thread already holds the write lock), otherwise they are queued
 * 
 * When a lock is released the queued requests are granted from the front of the queue
 * for as long as they can be granted.
 * A thread holding the write lock may swap it for a read lock.
 */
public class  ReadWriteOrderedLock 
{
    private int activeReaders  = 0;    
    private int activeWriters  = 0;    
    private boolean showWaitingTime=false;
    private ArrayList<ReadWriteLocalLock> waitingThreads = new ArrayList<ReadWriteLocalLock>();
    
    private HashMap<Thread,ReadWriteLocalLock> activeWriterThreads = new HashMap<Thread,ReadWriteLocalLock>(5);
    private HashMap<Thread,ReadWriteLocalLock> activeReaderThreads = new HashMap<Thread,ReadWriteLocalLock>(100);
    
    public ReadWriteOrderedLock()
    {
    	this(false);
    }
    public ReadWriteOrderedLock(boolean showWaitingTime)
    {
    	showWaitingTime(showWaitingTime);
    }
    
    public void showWaitingTime(boolean showWaitingTime)
    {
    	this.showWaitingTime=showWaitingTime;
    }
    public void requestReadLock() throws InterruptedException
    {
    	
    	// Taking a read lock while holding the write lock is refused. Use swapWriteToReadLock()
    	// instead.
    	if (activeWriterThreads.get(Thread.currentThread())!=null)
    	{
    		throw new IllegalStateException("Thread:'"+Thread.currentThread().getName()+"' called requestReadLock() when it already had a WriteLock.");
    	}
    	ReadWriteLocalLock newRWLock = new ReadLock();
    	InterruptedException interrupted;
		// holding the lock's monitor while queueing ensures notifyNext() cannot notify before wait() is called
		synchronized(newRWLock)
		{
			synchronized(this)
			{
				if (showWaitingTime)
				{
					System.out.println("RequestReadLock Current active readers:"+activeReaders+" writers:"+activeWriters);
				}
				// ---------------------------------------------
				// This is a read, if there are no writers
				// there are no worries.
				// ---------------------------------------------
				if(activeWriters == 0 ) 
				{ 
					if (showWaitingTime)
					{
						System.out.println(newRWLock.timeWaiting());
					}
					activeReaders++;
					activeReaderThreads.put(Thread.currentThread(),newRWLock);
					return;
				}
				else
				{
					waitingThreads.add(newRWLock);
				}
			}
			try
	    	{
	    		// wait() releases only newRWLock's monitor. The this monitor was already left, so
	    		// releasers can run notifyNext(). A wakeup before the grant waits again.
	    		while (!newRWLock.granted)
	    			newRWLock.wait();
	    		return;
	    	}
	    	catch (InterruptedException e)
	    	{
	    		interrupted = e;
			}
		}
		dequeue(newRWLock);
		throw interrupted;
	}
	
	public synchronized boolean requestReadTryLock()
	{
		if (activeWriterThreads.get(Thread.currentThread())!=null)
    	{
    		throw new IllegalStateException("Thread:'"+Thread.currentThread().getName()+"' called requestReadTryLock() when it already had a WriteLock.");
    	}
    	// Never queues. It returns false whenever any writer is active.
    	ReadWriteLocalLock newRWLock = new ReadLock();
		if(activeWriters == 0 ) 
		{ 
			if (showWaitingTime)
			{
				System.out.println(newRWLock.timeWaiting());
			}
			activeReaders++;
			activeReaderThreads.put(Thread.currentThread(),newRWLock);
    		return true;
    	}
    	else
    	{
    		return false;
    	}
	}
	
	
	public synchronized void releaseLock()
	{
		if (showWaitingTime)
		{
			System.out.println("ReleaseLock Current active readers:"+activeReaders+" writers:"+activeWriters);
		}
			
		// ---------------------------------
    	// first look for an active reader 
    	// ---------------------------------
    	ReadWriteLocalLock threadLock = activeReaderThreads.remove(Thread.currentThread());// remove reader from map, if it was not a reader this will be null
    	if (threadLock == null)
    	{
    		// ----------------------
    		// Then an active Writer
    		// ----------------------
			threadLock = activeWriterThreads.get(Thread.currentThread());// get writer from map, if it was not a writer this will be null
    	}
    	
    	
    	// Waiting requests are only examined once the last reader leaves. While other readers
    	// remain, queued requests stay queued.
    	if (threadLock instanceof ReadLock)
    	{
    		activeReaders--;
    		if(activeReaders == 0)
	    	{	
    			notifyNext();
	    		return;
	    	}
    	}
    	else if(threadLock instanceof WriteLock)
    	{
    		activeWriters--;
    		// A nested write hold is still outstanding, so the map entry is kept and nothing is
    		// granted.
    		if(activeWriters == 0)
	    	{	
	    		activeWriterThreads.remove(Thread.currentThread());//remove writer from map
    			notifyNext();
	    		return;
	    	}
    		
    	}
    	else
    	{
    		// Only a null lookup reaches here, meaning the thread held neither lock.
    		if (threadLock==null)
    		{
    			throw new IllegalStateException("Thread:'"+Thread.currentThread().getName()+"' called releaseLock() when it did not have a Lock.");
    		}
    	}
	
	}
	
	
	public synchronized boolean requestWriteTryLock()
	{
		// There is no read-to-write upgrade. The thread must release its read lock first.
		if (activeReaderThreads.get(Thread.currentThread())!=null)
    	{
    		throw new IllegalStateException("Thread:'"+Thread.currentThread().getName()+"' called requestWriteTryLock() when it already had a ReadLock.");
    	}
		
    	// Re-entrant write: when the current thread already holds the write lock, activeWriters
    	// counts the nested holds. The map entry is stored only on the first hold.
    	if(activeReaders == 0 && (activeWriters == 0 || activeWriterThreads.get(Thread.currentThread()) instanceof WriteLock) ) 
    	{
    		// ------------------------------------------------------------------------
		    // if there are no readers or writers the write can carry on immediately
		    // But if there are any readers or writers then the lock is not taken
		    // ------------------------------------------------------------------------
			if (showWaitingTime)
			{
				// Created only to print its elapsed time, which is close to zero here.
				ReadWriteLocalLock newRWLock = new WriteLock();
				System.out.println(newRWLock.timeWaiting());
			}
			activeWriters++;
    		if (activeWriters==1)
    			activeWriterThreads.put(Thread.currentThread(),new WriteLock());
    		
    		return true;
    	}
    	else
    	{
    		return false;
    	}
	}
	
	public void requestWriteLock() throws InterruptedException
	{
		
		ReadWriteLocalLock newRWLock = new WriteLock();
		InterruptedException interrupted;
    			
		synchronized(newRWLock)
		{
			synchronized(this)
			{
				if (activeReaderThreads.get(Thread.currentThread())!=null)
		    	{
		    		throw new IllegalStateException("Thread:'"+Thread.currentThread().getName()+"' called requestWriteLock() when it already had a ReadLock.");
		    	}
				
				
				if (showWaitingTime)
				{
					System.out.println("RequestWriteLock Current active readers:"+activeReaders+" writers:"+activeWriters);
				}
				
		    	// A writer re-entering its own write lock just adds one more hold. Each hold needs
		    	// its own releaseLock() before others can be granted.
		    	if(activeReaders == 0 && (activeWriters == 0 || activeWriterThreads.get(Thread.currentThread()) instanceof WriteLock) ) 
		    	{
		    		// ------------------------------------------------------------------------
				    // if there are no readers or writers the write can carry on immediately
				    // But if there are any readers or writers then it has to be queued
				    // THIS IS THE KEY BIT for the QUEUEING
				    // ------------------------------------------------------------------------
					if (showWaitingTime)
					{
						System.out.println(newRWLock.timeWaiting());
					}
					activeWriters++;
		    		if (activeWriters==1)
		    			activeWriterThreads.put(Thread.currentThread(),newRWLock);
		    		
		    		return;
		    	}
		    	else
		    	{
		    		waitingThreads.add(newRWLock);
		    	}
			}
	    	try
	    	{
	    		while (!newRWLock.granted)
	    			newRWLock.wait();
	    		return;
	    	}
	    	catch (InterruptedException e)
	    	{
	    		interrupted = e;
	    	}
		}
		dequeue(newRWLock);
		throw interrupted;
	}
	
	
	
	
	/**
	 * Interrupted while waiting: take the request off the queue. Callers have left the request's
	 * monitor, which notifyNext() takes while holding this one. A request granted meanwhile is
	 * released, as the interrupted request throws.
	 */
	private synchronized void dequeue(ReadWriteLocalLock newRWLock)
	{
		int threadFoundIndex =waitingThreads.indexOf(newRWLock);
    	
		if (threadFoundIndex >=0)
		{
			waitingThreads.remove(threadFoundIndex);
		}
		else
		{
			releaseLock();
		}
	}
	
	public synchronized void swapWriteToReadLock()
	{
		if (showWaitingTime)
		{
			System.out.println("swapWriteToReadLock Currently active readers:"+activeReaders+" writers:"+activeWriters);
		}
			
		//now remove the write lock and add the read lock
		// first look for the active writer
		ReadWriteLocalLock threadLock = activeWriterThreads.get(Thread.currentThread());
		
		if (threadLock ==null)
		{
			throw new IllegalStateException("Thread:'"+Thread.currentThread().getName()+"' called swapWriteToReadLock() when it did not have a Write Lock.");
		}
		
		if (threadLock instanceof ReadLock)
		{
			throw new IllegalStateException("Thread:'"+Thread.currentThread().getName()+"' called swapWriteToReadLock() when it did not have a Write Lock.");
		}
		else if (threadLock instanceof WriteLock)
		{
			// The swap needs exactly one write hold. With nested holds this throws and every hold
			// stays in place.
			if(activeWriters != 1)
				throw new IllegalStateException("Thread:'"+Thread.currentThread().getName()+"' called releaseLock() when there were more then one active Writer threads.");
			
			// Once Writer, so change to reader
			activeWriters--;
			activeWriterThreads.remove(Thread.currentThread());
			ReadLock newRLock = new ReadLock();
			activeReaders++;
			activeReaderThreads.put(Thread.currentThread(),newRLock);
			
    		// With no writer active, queued readers at the front can now join the new reader. A
    		// queued writer still waits until all readers release.
    		notifyNext();
    		return;
		}

	}
	
	  
	
	
	/**
	 * Runs with this monitor held. It stops at the first request that cannot be granted, so a
	 * queued writer at the front also holds back every reader behind it.
	 */
	private void notifyNext()
	{
		
		//--------------------------
		// notify readers/ writers
		// from the front of the queue
		// while they can be granted
		//--------------------------
		while(waitingThreads.size()>0)
		{
			ReadWriteLocalLock threadLock = waitingThreads.get(0);
			
			if (threadLock instanceof WriteLock)
			{
				if(activeReaders == 0 && activeWriters == 0)
				{
					// The count and map entry are updated before notify(). The woken thread
					// therefore already owns the lock once it sees granted, which is set under the
					// request's monitor.
					activeWriters++;
					// Keyed by the owner recorded at request time, because this code runs on the
					// releasing thread, not the waiting one.
					activeWriterThreads.put(threadLock.getThread(),threadLock);
					waitingThreads.remove(0);
					synchronized (threadLock)
					{
						if (showWaitingTime)
						{
							System.out.println(threadLock.timeWaiting());
						}
						threadLock.granted = true;
						threadLock.notify();
					}
				}
				else
				{
					return; //wait for more active readers and writers to finish
				}
			}
			else if (threadLock instanceof ReadLock)
			{
				if(activeWriters == 0 )
				{
					activeReaders++;
					activeReaderThreads.put(threadLock.getThread(),threadLock);
					waitingThreads.remove(0);
					synchronized (threadLock)
					{
						if (showWaitingTime)
						{
							System.out.println(threadLock.timeWaiting());
						}
						threadLock.granted = true;
						threadLock.notify();
					}
				}
				else
				{
					return; //wait for more active readers and writers to finish
				}
			}
			else
			{
				throw new IllegalStateException("Waiting lock not a ReaderLock or a WriterLock");
			}
			
		}//of while
		
		return;
	}
	
	
	
		
	class ReadLock extends ReadWriteLocalLock
	{
		ReadLock()
		{
			super();
		}
	}
	class WriteLock extends ReadWriteLocalLock
	{
		WriteLock()
		{
			super();
		}
	}
	class ReadWriteLocalLock 
	{
		private long creationTimeInMilliSeconds=System.currentTimeMillis();
		private Thread owner; //the thread that requested the lock
		boolean granted = false; //set by notifyNext() under this lock's monitor
		ReadWriteLocalLock()
		{
			owner = Thread.currentThread();
		}
		
		Thread getThread(){
			return owner;
		}
		/**
		 * Example: 3723456 ms gives HH 1, MM 2, SS 3 and digits 4,5,6, so the time reads
		 * "01:02:3.456". Seconds are not zero padded. Trailing zero fractional digits are dropped,
		 * so 1500 ms reads "00:00:1.5" and 2000 ms reads "00:00:2".
		 */
		String timeWaiting() { //time elapsed since this lock was created, formatted as hh:mm:ss
			long elapsedInMillis = System.currentTimeMillis() - creationTimeInMilliSeconds;
			long elapsedCentis = 0;
			long elapsedDecis = 0;
			long elapsedTotalSeconds = 0;
			long elapsedTotalMinutes = 0;
			long elapsedHH = 0;
			long elapsedMM = 0;
			long elapsedSS = 0;
			long elapsedMsDigit = 0;
			long elapsedCentiDigit = 0;
			long elapsedDeciDigit = 0;
			
			String message= "Thread "+owner.getName()+" was "+(this instanceof WriteLock?"write locked for ":"read locked for ");
			// Each step peels one decimal digit off the remaining milliseconds: ms, then
			// centiseconds, then deciseconds.
			elapsedCentis = elapsedInMillis/10;
			elapsedMsDigit = elapsedInMillis-(elapsedCentis*10);
			
			elapsedDecis = elapsedCentis/10;
			elapsedCentiDigit = elapsedCentis-(elapsedDecis*10);
			
			elapsedTotalSeconds = elapsedDecis/10;
			elapsedDeciDigit = elapsedDecis-(elapsedTotalSeconds*10);
			
			elapsedTotalMinutes = elapsedTotalSeconds/60;
			elapsedSS = elapsedTotalSeconds-(elapsedTotalMinutes*60);
			
			elapsedHH = elapsedTotalMinutes/60;
			elapsedMM = elapsedTotalMinutes-(elapsedHH*60);
			
			// Hours of 100 or more print with three or more digits.
			if (elapsedHH!=0)
			{
				if (elapsedHH<10)
					message=message+"0";
				message = message+elapsedHH + ":";
			}
			else
				message = message+"00:";
			
			if (elapsedMM!=0)
			{
				if (elapsedMM<10)
					message = message+"0";
				
				message = message+elapsedMM + ":";
				
			}
			else
				
				message = message+"00:";
			
			message = message+elapsedSS;
			if (elapsedMsDigit==0)
			{
				if (elapsedCentiDigit==0)
				{
					if (elapsedDeciDigit!=0)
						message = message+"."+elapsedDeciDigit;
				}
				else
				{
					message = message+"."+elapsedDeciDigit+elapsedCentiDigit;
				}
			}
			else
			{
				message = message+"."+elapsedDeciDigit+elapsedCentiDigit+elapsedMsDigit;
			}
			
			message = message+" (hh:mm:ss)";
			return message;
		}
	}
}//external class

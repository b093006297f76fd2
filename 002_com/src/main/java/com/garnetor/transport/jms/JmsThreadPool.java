/*
 * Pool that handles each job by casting it to JmsTransport.DataProcessor and calling run.
 */
package com.garnetor.transport.jms;

import com.garnetor.util.ThreadPool;

public class JmsThreadPool extends ThreadPool
{
  public JmsThreadPool(String name, int minThreads, int maxThreads, boolean daemon) {
    super(name, minThreads, maxThreads, daemon);
  }
  
  protected void handle(Object job) 
  {
    ((JmsTransport.DataProcessor)job).run();
  }
}

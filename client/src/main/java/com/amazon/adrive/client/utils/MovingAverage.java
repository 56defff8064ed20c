/*
 * Keeps a running sum of the last winSize values, so getAvg returns their integer mean without
 * rescanning the window.
 */
package com.amazon.adrive.client.utils;

import java.util.LinkedList;
import java.util.Queue;

public class MovingAverage {
	  public int winSize = 5;
	  private final Queue<Long> window = new LinkedList<Long>();
	  private long sum = 0;

	  public MovingAverage(int windowSize){
		  if(windowSize > 0){
			  winSize = windowSize;
		  }
	  }
	  
	  public int newNum(long num){
	    sum += num;
	    window.add(num);
	    if(window.size() > winSize){
	    	// Drops the oldest value from both queue and sum; e.g. size 2 holding 3,5 then 7
	    	// leaves 5,7, sum 12.
	    	sum -= window.remove();        
	    }
	    return window.size();
	  }

	  public long getAvg(){
		  if(window.isEmpty()){
				// -1 marks an empty window.
				return -1;
		  }else{
			  return sum / window.size();
		  }
	  }
	  
	  public void reset(){
		  while(!window.isEmpty()){
			  window.remove();
		  }
		  sum = 0;
	  }
}

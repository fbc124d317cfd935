/*
 * Pads a transaction with a random sleep so that its response goes out between two thresholds. The
 * elapsed time is measured from the stl creation date in milliseconds. If it is below
 * upperThreshold, a random target is chosen in [max(elapsed, lowerThreshold), upperThreshold] and
 * the handler sleeps for the difference; otherwise it does nothing. The thresholds come from
 * handler attributes, default to 400 and 800, and execute always returns CONTINUE.
 */
package com.lanbelor.susi.http.handler;

import com.lanbelor.codesystem.exception.CodeSystemException;
import com.lanbelor.exception.SException;
import com.lanbelor.susi.core.service.handler.HandlerTerminationCondition;
import com.lanbelor.susi.core.service.handler.callback.SusiHandlerExecutionCallBack;
import com.lanbelor.susi.http.SusiHttpTransactionInstance;

import java.util.Random;

public class TransactionDelayIntroducerHandler extends SusiHandlerExecutionCallBack<SusiHttpTransactionInstance> {

    private int lowerThreshold;
    private int upperThreshold;


    @Override
    public void classLoaded() throws CodeSystemException {
        super.classLoaded();
        this.lowerThreshold = this.handler().getAttrValInt("lowerThreshold" , 400);
        // lowerThreshold must not exceed upperThreshold, otherwise Random.nextInt receives a bound
        // of zero or less and throws IllegalArgumentException.
        this.upperThreshold = this.handler().getAttrValInt("upperThreshold" , 800);
    }

    @Override
    public HandlerTerminationCondition execute(SusiHttpTransactionInstance trans) throws SException {
        // Get the current transaction duration
        int duration = Math.round(System.currentTimeMillis() - trans.stl().getCreaDate().value().longValue());
        trans.stl().info("Current Transaction Duration: " + duration);
        if(duration < upperThreshold){
            // Calculate a random processDelay between range [lowerThreshold,upperThreshold]
            trans.stl().info("Calculating a Random Transaction Duration");
            int randomizedDuration = getRandomDuration(duration , this.lowerThreshold , this.upperThreshold);
            trans.stl().info("Random Transaction Duration: " + randomizedDuration);
            // Calculate the sleep duration
            int sleepDuration = randomizedDuration - duration;
            trans.stl().info("Sleep Duration: " + sleepDuration);
            try {
                // Execute the sleep/wait
                Thread.sleep(sleepDuration);
            } catch (InterruptedException e) {
                // If the sleep is interrupted, the interruption is logged, the interrupt status is
                // restored and the response proceeds early.
                trans.stl().error("An error Happened during Thread sleep" , e);
                Thread.currentThread().interrupt();
            }
            trans.stl().info("Transaction is returning the response now!");
        }else{
            trans.stl().info("Current Transaction Duration is higher than the Upper Threshold, do nothing!");
        }

        return HandlerTerminationCondition.CONTINUE;
    }

    /**
     * nextInt(bound) returns a value from 0 to bound-1, so adding 1 to the span makes
     * upperThreshold reachable and the range inclusive on both ends.
     */
    private static int getRandomDuration(int duration , int lowerThreshold , int upperThreshold){
        // A duration already at or above upperThreshold is returned unchanged, which means no
        // delay.
        int ret = duration;
        if(duration < upperThreshold){
            int lowerLimit = duration;
            if(duration < lowerThreshold){
                // When the duration is already above lowerThreshold, the range starts at the
                // duration so the result can never fall below the elapsed time.
                lowerLimit = lowerThreshold;
            }
            Random randomGenerator = new Random();
            ret = randomGenerator.nextInt((upperThreshold - lowerLimit) + 1) + lowerLimit;
        }
        return ret;
    }

    /**
     * With 350, 200 and 400 the lower limit becomes 350, so each of the 20 printed values lies in
     * [350, 400].
     */
    public static void main(String[] args) {
        int duration = 350;
        int lowerThreshold = 200;
        int upperThreshold = 400;
        for(int i = 0 ; i < 20 ; i++){
            System.out.println(getRandomDuration(duration , lowerThreshold , upperThreshold));
        }
    }
}

/*
 * Stand-in for the Agora RTC SDK (3.x API), whose native engine can't run on the JVM: the one
 * constant that the plug-in reads.
 */
package io.agora.rtc;

public class Constants {
    public static final int CHANNEL_PROFILE_COMMUNICATION = 0;
}

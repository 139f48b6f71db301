package com.welrevia.dev.infra.sound;

/**
 *<B>Definition</B><p>
 *interface for a play sound class<p>
 * 
 */
public interface ISoundPlayer {
        /**
         * blocking operation 
         */
        public boolean play(int[] pcmData, int numChannels, int rate);
        
        /**
         * non blocking operation.
         */
        public void terminate();
        
        /**
         * test if can play. returns false if sound device is already in usage or if usage by concurrent sound is not allowd 
         */
        public boolean canPlay();
        
        /**
         * mode of usage - if external speakers are used or ear piece is used.
         */
        public void useExternalSpeakers(boolean externalSpeakers);

        /**
         * Stop/restart the engine
         */
        public void setActive(boolean active);

        /**
         * Set Volume Level
         */
        public void setVolumeLevel(int volumeLevel);

        /**
         * Get Volume Level
         */
        public int getVolumeLevel();

}

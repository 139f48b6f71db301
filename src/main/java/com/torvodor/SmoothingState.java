package com.torvodor;

/**
 * Holds tracked values and smooths them with 5-sample moving averages.
 */
final class SmoothingState {
  private MovingAverage bufferG = new MovingAverage(5);
  private MovingAverage bufferH = new MovingAverage(5);
  private MovingAverage bufferI = new MovingAverage(5);
  private MovingAverage bufferJ = new MovingAverage(5);
  private MovingAverage bufferC = new MovingAverage(5);
  
  public boolean enabled   = false;
  public float offsetB     = 0.0f;
  public float offsetC     = 0.0f;
  public float offsetD     = 0.0f;
  public float offsetE     = 0.0f;
  public int indexF        = -1;
  public int indexG        = -1;
  public int indexH        = -1;
  public int indexI        = -1;
  public int indexJ        = -1;
  public int countK        = 0;
  public boolean stable    = false;
  public int countM        = 0;
  
  public final void update() {
    if (indexG >= 0) { bufferG.add(indexG); indexG = (int)bufferG.windowAverage(); }
    else if (bufferG.hasSamples()) { bufferG = new MovingAverage(5); }
    if (indexH >= 0) { bufferH.add(indexH); indexH = (int)bufferH.windowAverage(); }
    else if (bufferH.hasSamples()) { bufferH = new MovingAverage(5); }
    if (indexJ >= 0) {
      bufferJ.add(indexJ); 
      indexJ = (int)bufferJ.windowAverage(); 
      bufferI.add(indexI); 
      indexI = (int)bufferI.windowAverage();
    } else {
      if (bufferJ.hasSamples()) {
        bufferJ = new MovingAverage(5); 
        bufferI = new MovingAverage(5);
      }
    }
    if (offsetC > 0) { bufferC.add(offsetC); offsetC = bufferC.windowAverage(); }
    else if (bufferC.hasSamples()) { bufferC = new MovingAverage(5); }
  } 
}

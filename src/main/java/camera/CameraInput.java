/*
 * Maps each switcher input (the program output plus six cameras) to a numeric index and a label,
 * and converts it to the matching source enums of the switcher status view model and the video
 * layout. The number is also the lookup key for fromNumber and the test used by isCamera.
 */
package camera;

import app.model.VideoLayout;

import switcher.SwitcherStatusViewModel;

public enum CameraInput {

  /**
   * Program output uses -1, so it is never a camera and never matches a positive input number.
   */
  Pgm("PGM", -1),
  Cam1("INPUT1", 1),
  Cam2("INPUT2", 2),
  Cam3("INPUT3", 3),
  Cam4("INPUT4", 4),
  Cam5("INPUT5", 5),
  Cam6("INPUT6", 6);

  private final String label;
  private final int number;

  CameraInput(String label, int number) {
    this.label = label;
    this.number = number;
  }

  public int getNumber() {
    return number;
  }

  public String getLabel() {
    return label;
  }

  public boolean isCamera() {
    return this.number > 0;
  }

  /**
   * Scans every constant in turn; a number with no constant, such as 0 or 7, yields null, so
   * callers must check the result.
   */
  public static CameraInput fromNumber(int number) {
    for(CameraInput source: CameraInput.values()) {
      if (source.getNumber() == number) {
        return source;
      }
    }
    return null;
  }

  public SwitcherStatusViewModel.InputSource toCameraSource() {
    switch(this) {
      case Cam1:
        return SwitcherStatusViewModel.InputSource.CAM1;
      case Cam2:
        return SwitcherStatusViewModel.InputSource.CAM2;
      case Cam3:
        return SwitcherStatusViewModel.InputSource.CAM3;
      case Cam4:
        return SwitcherStatusViewModel.InputSource.CAM4;
      case Cam5:
        return SwitcherStatusViewModel.InputSource.CAM5;
      case Cam6:
        return SwitcherStatusViewModel.InputSource.CAM6;
      // Only Pgm reaches this branch, since each camera has its own case.
      default:
        return SwitcherStatusViewModel.InputSource.NONE;
    }
  }

  public VideoLayout.VideoSource toHostSource() {
    switch(this) {
      case Pgm:
        return VideoLayout.VideoSource.PROGRAM;
      case Cam1:
        return VideoLayout.VideoSource.CAM1;
      case Cam2:
        return VideoLayout.VideoSource.CAM2;
      case Cam3:
        return VideoLayout.VideoSource.CAM3;
      case Cam4:
        return VideoLayout.VideoSource.CAM4;
      case Cam5:
        return VideoLayout.VideoSource.CAM5;
      case Cam6:
        return VideoLayout.VideoSource.CAM6;
      default:
        return null;
    }
  }
}

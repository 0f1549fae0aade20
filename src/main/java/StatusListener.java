// слушатель статуса соединения
interface StatusListener
{
  /**
   * Any Exception may be thrown, so callers must handle it.
   */
  void onStatus(String status, int diag) throws Exception;

  void onCode(int code);

  void onState(int code);
}

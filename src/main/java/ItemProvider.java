// возвращает элементы для показа
interface ItemProvider
{
  /**
   * Gives the items a screen shows.
   */
  Object[] getItems();
}

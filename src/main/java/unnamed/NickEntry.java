/*
 * Plain holder for one entry: label, value, owning callback screen, a numeric kind and an enabled
 * flag.
 */
package unnamed;

public class NickEntry
{
  public String label;
  public String value;
  public ScreenCallback owner;
  public int kind;
  public boolean enabled;

  public NickEntry(String label, String value, ScreenCallback owner, int kind,
    boolean enabled)
  {
    this.label = label;
    this.owner = owner;
    this.kind = kind;
    this.value = value;
    this.enabled = enabled;
  }
}

/*
 * Nested objects hold no members; resources attach to them as extension properties.
 */
package cyvinor.composeapp.generated.resources

public object Res {
  public object drawable

  public object string
}

// Stand-in for Google Mobile Ads' ad error (AdError); stand-in ads never fail to show, so none is made.
package v2;

/**
 * Carries no code, message or domain, unlike the real AdError.
 */
public class a_2 {
}

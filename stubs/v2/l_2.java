// Stand-in for Google Mobile Ads' load error (LoadAdError); stand-in loads never fail, so none is made.
package v2;

/**
 * Carries no code, message or response info, unlike LoadAdError.
 */
public class l_2 {
}

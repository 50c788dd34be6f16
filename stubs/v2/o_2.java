// Stand-in for Google Mobile Ads' reward listener (OnUserEarnedRewardListener).
package v2;

public interface o_2 {
    void a(n3.b_2 reward);
}

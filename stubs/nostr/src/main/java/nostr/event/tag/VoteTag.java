// Stand-in for the nostr-java library type nostr.event.tag.VoteTag: the NIP-01 "v" tag.
package nostr.event.tag;

import nostr.event.BaseTag;

public class VoteTag extends BaseTag {

    public static final String CODE = "v";

    private final Integer vote;

    public VoteTag(Integer vote) {
        this.vote = vote;
    }

    public Integer getVote() {
        return vote;
    }

    @Override
    public String getCode() {
        return CODE;
    }
}

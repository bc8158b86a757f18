/*
 * Immutable candidate status whose isReady check decides whether a candidate can be used.
 */
package app.live;

public final class CandidateStatus {
    public final String id;
    public final String status;
    public final String label;
    public final String reason;

    public CandidateStatus(int mode, String id, String status, String label, String reason) {
        // 模式 1 原样保存，其他模式把空值换成空串（reason 除外）
        if (mode != 1) {
            this.id = id == null ? "" : id;
            this.status = status == null ? "" : status;
            this.label = label == null ? "" : label;
            this.reason = reason;
            return;
        }
        this.id = id;
        this.status = status;
        this.label = label;
        this.reason = reason;
    }

    /**
     * True only for status candidate_ready, reason null or "pending", and a non-empty label.
     * Reason "failed" gives false. label is dereferenced, so in mode 1 it must not be null.
     */
    public boolean isReady() {
        return "candidate_ready".equals(this.status) && (this.reason == null || "pending".equals(this.reason)) && !this.label.isEmpty();
    }
}

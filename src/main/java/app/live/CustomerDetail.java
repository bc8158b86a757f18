package app.live;

import java.util.List;

/** One customer as the distributor's detail screen shows it: the account and its sessions. */
public final class CustomerDetail extends AccountInfo2 {
    public final List<ConfigSnapshot> sessions;
    public final String customerId;

    public CustomerDetail(AccountInfo2 account, String activatedAt, List<ConfigSnapshot> sessions) {
        super(account.merchantId, account.accountName, account.maskedPhone, account.state,
                account.expiringSoon, account.accessExpiresAt, account.accessPendingDays,
                account.accessRemainingSeconds, account.availableSeconds, account.totalLiveSeconds,
                account.lastLiveAt, account.createdAt, account.source, account.isSelf,
                account.manageable, activatedAt);
        this.sessions = sessions;
        this.customerId = account.merchantId;
    }
}

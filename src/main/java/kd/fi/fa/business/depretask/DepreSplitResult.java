package kd.fi.fa.business.depretask;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared by the split threads of one run: the running total of the split amount and the errors.
 */
public class DepreSplitResult {

    private BigDecimal amount;

    private final List<Throwable> exceptions = new ArrayList<>();

    public DepreSplitResult(BigDecimal amount) {
        this.amount = amount;
    }

    public synchronized void addAmount(BigDecimal value) {
        amount = amount.add(value);
    }

    public synchronized void resetAmount() {
        amount = BigDecimal.ZERO;
    }

    public synchronized BigDecimal getAmount() {
        return amount;
    }

    public synchronized void addException(Throwable exception) {
        exceptions.add(exception);
    }

    public synchronized List<Throwable> getExceptions() {
        return exceptions;
    }
}

/* Stand-in for the host's audit log: each event is written to the log in one line and kept in memory. */
package host;

import com.atlassian.audit.api.AuditService;
import com.atlassian.audit.entity.AuditEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Events are appended to a list and logged under one lock; getEvents returns a copy, so callers
 * get a snapshot.
 */
public class LogAuditService implements AuditService {
    private static final Logger log = LoggerFactory.getLogger("audit");
    private final List<AuditEvent> events = new ArrayList<>();

    @Override
    public synchronized void audit(AuditEvent event) {
        events.add(event);
        log.info("{} / {} changed [{}] attributes [{}] affected [{}]",
                event.getType().getCategoryI18nKey(), event.getType().getActionI18nKey(),
                event.getChangedValues().stream().map(value -> value.getI18nKey() + ": " + value.getFrom() + " -> " + value.getTo())
                        .collect(Collectors.joining("; ")),
                event.getExtraAttributes().stream().map(attribute -> attribute.getNameI18nKey() + "=" + attribute.getValue())
                        .collect(Collectors.joining("; ")),
                event.getAffectedObjects().stream().map(resource -> resource.getType() + " " + resource.getName() + " (" + resource.getId() + ")")
                        .collect(Collectors.joining("; ")));
    }

    /** The events recorded so far, oldest first. */
    public synchronized List<AuditEvent> getEvents() {
        return new ArrayList<>(events);
    }
}

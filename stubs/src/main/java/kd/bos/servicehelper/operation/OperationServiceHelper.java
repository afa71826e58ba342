// Stand-in for the platform API, written from this project's callers: runs an operation on bills of an entity.
// The plug-ins and validators registered for the entity and operation key in fa-operations.txt run in this order,
// inside one transaction: onPreparePropertys, the validators, primary keys for new bills, beginOperationTransaction,
// the standard operation, endOperationTransaction. Standard operations: save stores; submit sets billstatus B, audit
// C (with auditor and auditdate where the entity has them), unaudit A (clearing them), each then stores; delete
// removes; other keys run plug-ins only. Where the entity has a billstatus, submit takes bills in A, audit in B,
// unaudit in C, delete in A, unless a "status=" line of the registry gives the entity's own for the operation.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Registry;
import kd.bos.stub.Store;

/**
 * Loads the bills, fetching by primary key those not given as objects. It drops those in the wrong
 * status or failed by a validator, each with an error. It then runs the events and the standard
 * operation for the rest in one transaction, and a runtime exception rolls that back and
 * propagates. The option argument is never read, and onAddValidators,
 * beforeExecuteOperationTransaction and afterExecuteOperationTransaction are never raised, unlike
 * the platform, which hands the option to the plug-ins and raises those events.
 */
public final class OperationServiceHelper {
    private static final String REGISTRY = "fa-operations.txt";

    private OperationServiceHelper() {
    }

    /** data holds the bills themselves or their primary keys. */
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] data,
            OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        int at = Arrays.asList("submit", "audit", "unaudit", "delete").indexOf(operationKey);
        String statuses = at < 0 ? null : "ABCA".substring(at, at + 1);
        for (String[] line : Registry.lines(REGISTRY)) {
            if (line[0].equals(entityNumber) && Arrays.asList(line[1].split(",")).contains(operationKey)) {
                if (line[2].startsWith("status=")) {
                    statuses = line[2].substring(7);
                    continue;
                }
                Object handler = Registry.newInstance(line[2]);
                if (handler instanceof AbstractValidator) {
                    validators.add((AbstractValidator) handler);
                } else {
                    AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) handler;
                    plugIn.initialize(type, result);
                    plugIns.add(plugIn);
                }
            }
        }
        try (TXHandle tx = TX.required()) {
            try {
                PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
                for (AbstractOperationServicePlugIn plugIn : plugIns) {
                    plugIn.onPreparePropertys(prepare);
                }
                DynamicObject[] bills = validate(validators, status(operationKey, statuses, load(type, data, result), result), result);
                if (bills.length > 0) {
                    // New bills get their primary key before the events, as the plug-ins read it.
                    for (DynamicObject bill : bills) {
                        if (bill.getLong("id") == 0L) {
                            bill.set("id", Store.ids(type.getAlias(), 1)[0]);
                        }
                    }
                    BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, bills);
                    for (AbstractOperationServicePlugIn plugIn : plugIns) {
                        plugIn.beginOperationTransaction(begin);
                    }
                    standard(operationKey, type, bills);
                    EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, bills);
                    for (AbstractOperationServicePlugIn plugIn : plugIns) {
                        plugIn.endOperationTransaction(end);
                    }
                }
                for (DynamicObject bill : bills) {
                    result.getSuccessPkIds().add(bill.getPkValue());
                }
                if (!result.getAllErrorOrValidateInfo().isEmpty()) {
                    result.setSuccess(false);
                }
                return result;
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    private static List<DynamicObject> load(MainEntityType type, Object[] data, OperationResult result) {
        List<DynamicObject> bills = new ArrayList<>(data.length);
        List<Object> pks = new ArrayList<>(data.length);
        for (Object item : data) {
            if (item instanceof DynamicObject) {
                bills.add((DynamicObject) item);
            } else {
                pks.add(item);
            }
        }
        if (!pks.isEmpty()) {
            Set<String> found = new HashSet<>();
            for (DynamicObject bill : BusinessDataServiceHelper.load(pks.toArray(), type)) {
                bills.add(bill);
                found.add(String.valueOf(bill.getPkValue()));
            }
            for (Object pk : pks) {
                if (!found.contains(String.valueOf(pk))) {
                    result.addErrorInfo(error(pk, "The data " + pk + " of " + type.getName() + " does not exist."));
                }
            }
        }
        return bills;
    }

    /** Leaves out, with an error, the bills whose status the standard operation does not take. */
    private static List<DynamicObject> status(String operationKey, String need, List<DynamicObject> bills,
            OperationResult result) {
        List<DynamicObject> ok = new ArrayList<>(bills.size());
        for (DynamicObject bill : bills) {
            // A bill without a status is in A, the status a new bill starts in.
            String status = bill.containsProperty("billstatus") ? bill.getString("billstatus") : null;
            status = status == null || !status.isEmpty() ? status : "A";
            if (need == null || status == null || Arrays.asList(need.split(",")).contains(status)) {
                ok.add(bill);
            } else {
                String no = bill.containsProperty("billno") ? bill.getString("billno") : String.valueOf(bill.getPkValue());
                result.addErrorInfo(error(bill.getPkValue(), String.format(
                        "Bill %s is in status %s: %s takes bills in status %s.", no, status, operationKey, need)));
            }
        }
        return ok;
    }

    /** Runs the validators; bills with errors are left out of the operation. */
    private static DynamicObject[] validate(List<AbstractValidator> validators, List<DynamicObject> bills,
            OperationResult result) {
        ExtendedDataEntity[] entities = new ExtendedDataEntity[bills.size()];
        for (int i = 0; i < entities.length; i++) {
            entities[i] = new ExtendedDataEntity(bills.get(i), i);
        }
        Set<DynamicObject> failed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (AbstractValidator validator : validators) {
            validator.setDataEntities(entities);
            validator.validate();
            for (Object[] error : validator.getErrors()) {
                DynamicObject bill = ((ExtendedDataEntity) error[0]).getDataEntity();
                failed.add(bill);
                result.addErrorInfo(error(bill.getPkValue(), (String) error[1]));
            }
        }
        return bills.stream().filter(b -> !failed.contains(b)).toArray(DynamicObject[]::new);
    }

    private static void standard(String operationKey, MainEntityType type, DynamicObject[] bills) {
        switch (operationKey) {
            case "save":
                SaveServiceHelper.save(bills);
                break;
            case "submit":
                setStatus(bills, "B");
                SaveServiceHelper.save(bills);
                break;
            case "audit":
                setStatus(bills, "C");
                Date now = new Date();
                for (DynamicObject bill : bills) {
                    if (bill.containsProperty("auditor")) {
                        bill.set("auditor", RequestContext.get().getCurrUserId());
                    }
                    if (bill.containsProperty("auditdate")) {
                        bill.set("auditdate", now);
                    }
                }
                SaveServiceHelper.save(bills);
                break;
            case "unaudit":
                setStatus(bills, "A");
                for (DynamicObject bill : bills) {
                    if (bill.containsProperty("auditor")) {
                        bill.set("auditor", null);
                    }
                    if (bill.containsProperty("auditdate")) {
                        bill.set("auditdate", null);
                    }
                }
                SaveServiceHelper.save(bills);
                break;
            case "delete":
                DeleteServiceHelper.delete(type, Arrays.stream(bills).map(DynamicObject::getPkValue).toArray());
                break;
            default:
                break;
        }
    }

    private static void setStatus(DynamicObject[] bills, String status) {
        for (DynamicObject bill : bills) {
            if (bill.containsProperty("billstatus")) {
                bill.set("billstatus", status);
            }
        }
    }

    private static OperateErrorInfo error(Object pk, String message) {
        OperateErrorInfo info = new OperateErrorInfo();
        info.setPkValue(pk);
        info.setMessage(message);
        info.setLevel(ErrorLevel.Error);
        return info;
    }
}

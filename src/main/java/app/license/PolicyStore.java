/*
 * Writes one service's policies as policy files in the licence folder and reads them back by id,
 * each file handled through a CypherFile of type POLICY_FILE. The service id given at construction
 * is put on every policy read or written, so it decides which service's files are used.
 */
package app.license;

import java.util.Iterator;
import java.util.List;

import jp.co.ralbedor.android.vallerex.license.licenseFolder.CypherFile;
import jp.co.ralbedor.android.vallerex.license.model.Policy;
import lombok.SneakyThrows;
import server.Policy2;
import storage.FileType;
import vallerex.core.ValleRexException;

/**
 * The policies of one service, kept as policy files in the licence folder: those the licence
 * server sends are saved, and read back by id.
 */
public class PolicyStore
{
	private final String serviceId;

	public PolicyStore(String serviceId)
	{
		this.serviceId = serviceId;
	}

	/**
	 * Null when the policy has no file or its file cannot be read.
	 */
	@SneakyThrows
	public Policy findPolicy(String policyId)
	{
		// Only the service and policy ids are set before the file is bound to this object; this
		// same object is returned when the file exists and reads.
		Policy policy = new Policy();
		policy.setServiceId(serviceId);
		policy.setPolicyId(policyId);
		CypherFile file = new CypherFile(FileType.POLICY_FILE);
		file.setDataSource(policy);
		// The checks run in order, so a missing file is never read; a read that returns false
		// gives null, just as a missing file does.
		if (file.isExist() && file.readFile())
		{
			return policy;
		}
		return null;
	}

	/**
	 * Writes one new policy file per item, and each item must be a Policy2 for the cast below; an
	 * empty list writes nothing.
	 */
	public void savePolicies(List items)
			throws ValleRexException
	{
		for (Iterator it = items.iterator(); it.hasNext();)
		{
			CypherFile file = new CypherFile(FileType.POLICY_FILE);
			// Each item gets a fresh file, marked new before its data source is set and it is
			// saved.
			file.setNewFile();
			file.setDataSource(new Policy(serviceId, (Policy2) it.next()));
			file.saveFile();
		}
	}
}

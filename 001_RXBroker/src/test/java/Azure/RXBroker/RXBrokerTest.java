package Azure.RXBroker;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletConfig;

import org.junit.jupiter.api.Test;

/** The broker's own rules, apart from a session. */
class RXBrokerTest
{
   @Test
   void aLogThatCannotBeWrittenOnlyReportsTheError() throws Exception
   {
      Map<String, String> params = new HashMap<>(Map.of("debug_log_file", "true", "broker_root", "no/such/folder/"));
      ServletConfig config = (ServletConfig) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { ServletConfig.class },
            (proxy, method, args) -> params.get(args[0]));
      new RXBroker().init(config);
      RXBroker.addToLog("still running");
      params.clear();
      new RXBroker().init(config); // no log for the tests that follow
   }
}

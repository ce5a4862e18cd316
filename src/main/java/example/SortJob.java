package example;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapred.FileInputFormat;
import org.apache.hadoop.mapred.FileOutputFormat;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.KeyValueTextInputFormat;
import org.apache.hadoop.mapred.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

import pluggable.MapOutputHeapWithMetadataHeap;

/**
 * Sorts tab-separated Text key/value lines with an identity job on the LocalJobRunner, its map
 * output collected by MapOutputHeapWithMetadataHeap.
 * Arguments: the input path and the output path; -D name=value options reach the job.
 */
public class SortJob extends Configured implements Tool {

  public int run(String[] args) throws Exception {
    // getConf carries the -D options from ToolRunner; the settings below override any -D for the
    // same names.
    JobConf job = new JobConf(getConf(), SortJob.class);
    job.setJobName("sort");
    // The local framework and file system run the whole job in this JVM, with no cluster.
    job.set("mapreduce.framework.name", "local");
    job.set("fs.defaultFS", "file:///");
    // The map task builds its output collector from this class name.
    job.set("mapreduce.job.map.output.collector.class", MapOutputHeapWithMetadataHeap.class.getName());
    // Each line is split at its first tab into a Text key and a Text value.
    job.setInputFormat(KeyValueTextInputFormat.class);
    job.setOutputFormat(TextOutputFormat.class);
    job.setOutputKeyClass(Text.class);
    job.setOutputValueClass(Text.class);
    FileInputFormat.setInputPaths(job, new Path(args[0]));
    FileOutputFormat.setOutputPath(job, new Path(args[1]));
    // Exit status 0 on success, 1 otherwise.
    return JobClient.runJob(job).isSuccessful() ? 0 : 1;
  }

  public static void main(String[] args) throws Exception {
    System.exit(ToolRunner.run(new SortJob(), args));
  }
}
